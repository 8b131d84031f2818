/*
 * Mock player view that shows the ad unit name in bold white text, centred inside the base view's
 * content container. setupLayout creates and adds the text view and setupLayoutRules positions it,
 * so setupLayoutRules must run after setupLayout or reading the lateinit field throws.
 */
package com.melrelix.playwiresdk.networks.mock

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView

class PMMockAdPlayerView(context: Context, ad: PMAd, layout: PWAdPlayerView.Layout.Type) : PWAdPlayerView(context, ad, layout) {

    private val adUnitName = ad.adLoader.configuration.adUnitName
    private lateinit var adUnitNameTextView: TextView

    override fun setupLayout() {
        super.setupLayout()

        adUnitNameTextView = TextView(context)
        adUnitNameTextView.setTextColor(Color.WHITE)
        adUnitNameTextView.setTypeface(Typeface.DEFAULT_BOLD)
        adUnitNameTextView.textSize = 24f
        // Adding the two non-overlapping flags gives the same value as Gravity.CENTER.
        adUnitNameTextView.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL
        adUnitNameTextView.text = adUnitName
        adContentContainer.addView(adUnitNameTextView)
    }

    override fun setupLayoutRules(orientation: Int) {
        super.setupLayoutRules(orientation)

        // Wrap-content size plus CENTER_IN_PARENT keeps the name centred whatever the orientation
        // passed in.
        val adContentLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adContentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        adUnitNameTextView.layoutParams = adContentLayoutParams
    }
}
