/*
 * Plain RelativeLayout standing in for a banner: the constructor sizes it from the config unit's
 * width and height, then adds the ad unit name as bold white 24sp text centred in it.
 */
package com.melrelix.playwiresdk.networks.mock

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.melrelix.playwiresdk.config.PMConfigUnitSize

class PMMockBannerView(context: Context, val adUnitName: String, size: PMConfigUnitSize) : RelativeLayout(context) {
    /**
     * Always set by the time the constructor returns, since init calls setupLayout.
     */
    private lateinit var adUnitNameTextView: TextView

    init {
        // A freshly created view has no layout params yet
        layoutParams = ViewGroup.LayoutParams(size.width, size.height)
        setupLayout()
    }

    private fun setupLayout() {
        adUnitNameTextView = TextView(context)
        adUnitNameTextView.setTextColor(Color.WHITE)
        adUnitNameTextView.setTypeface(Typeface.DEFAULT_BOLD)
        adUnitNameTextView.textSize = 24f
        adUnitNameTextView.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL
        adUnitNameTextView.text = adUnitName
        addView(adUnitNameTextView)

        // Inside a RelativeLayout subclass this LayoutParams is RelativeLayout.LayoutParams, which
        // is what allows addRule.
        val adContentLayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adContentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        adUnitNameTextView.layoutParams = adContentLayoutParams
    }
}
