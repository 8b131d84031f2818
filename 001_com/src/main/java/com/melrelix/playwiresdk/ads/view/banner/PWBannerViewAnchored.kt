/*
 * Banner view for the anchored mode that needs a width before it loads. load fills in a missing
 * width from the parent's width in dp. configureLoadParams keeps that width and hands the rest to
 * the base class, and explicitWidth exposes the kept value.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.ads.PWLoadParams
import com.melrelix.playwiresdk.ads.view.PWViewAd

class PWBannerViewAnchored : PWBannerViewBase {
    override fun adMode(): PWAdMode = PWAdMode.BannerAnchored
    private var width: Int? = null

    /**
     * Returns false when no width is given, leaving the kept width unchanged; otherwise it stores
     * the width and returns the base class result.
     */
    override fun configureLoadParams(params: PWLoadParams): Boolean {
        params.width?.let {
            width = it
            return super.configureLoadParams(params)
        }

        return false
    }

    override fun load(params: PWLoadParams) {
        val maxWidth = (parent as? View)?.width?.let { maxWidth ->
            val dps = maxWidth.toFloat() / resources.displayMetrics.density
            dps.toInt()
       }

        // A width given by the caller wins; the parent's width is used only when the parent is a
        // View, so the width can still be null here.
        params.width = params.width ?: maxWidth

        super.load(params)
    }

    override val explicitWidth: Int?
        get() = width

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
