/*
 * Banner view for the inline mode that needs both a width and a device orientation. load fills in
 * missing values, taking the width from the parent's size in dp and setting the orientation to 0.
 * configureLoadParams keeps both values, and the explicit properties expose them.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.ads.PWLoadParams
import com.melrelix.playwiresdk.ads.view.PWViewAd

class PWBannerViewInline : PWBannerViewBase {
    override fun adMode(): PWAdMode = PWAdMode.BannerInline

    private var width: Int? = null
    private var orientation: Int? = null

    override fun configureLoadParams(params: PWLoadParams): Boolean {
        // If either value is missing, it returns false before anything is stored, so an earlier
        // width and orientation stay in place.
        val width = params.width ?: return false
        val orientation = params.deviceOrientation ?: return false

        this.width = width
        this.orientation = orientation

        return super.configureLoadParams(params)
    }

    override fun load(params: PWLoadParams) {
        val maxWidth = (parent as? View)?.width?.let { maxWidth ->
            val dps = maxWidth.toFloat() / resources.displayMetrics.density
            dps.toInt()
        }

        params.width = params.width ?: maxWidth
        // Orientation is never null after this step, while the width still can be when the parent
        // is not a View.
        params.deviceOrientation = params.deviceOrientation ?: 0

        super.load(params)
    }

    override val explicitWidth: Int?
        get() = width
    override val explicitOrientation: Int?
        get() = orientation

    // constructors

    constructor(
        context: Context?,
        adUnitName: String,
        listener: PWViewAd.Listener? = null
    ) : super(context, adUnitName, listener)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)
}
