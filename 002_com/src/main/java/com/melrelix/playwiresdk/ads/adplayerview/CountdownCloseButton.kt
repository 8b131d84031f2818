package com.melrelix.playwiresdk.ads.adplayerview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Close button of the full screen player. Its ring fills over the given seconds; only a full ring
 * shows the cross and takes taps (a disabled view takes touches without clicking). With no seconds to
 * count (no timeToClose), it starts full: nothing else would fill it in a player that plays no video.
 */
internal class CountdownCloseButton(context: Context, private val seconds: Int) : View(context) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x80000000.toInt()
        style = Paint.Style.FILL
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val ringBounds = RectF()

    // 0 is an empty ring, 1 a full one.
    private var filling = 0f
    private var animator: ValueAnimator? = null

    init {
        update(if (seconds > 0) 0f else 1f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = width / 12f
        ringPaint.strokeWidth = stroke
        val radius = Math.min(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, backgroundPaint)
        ringBounds.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(ringBounds, -90f, 360f * filling, false, ringPaint)
        if (isEnabled) {
            val inset = width / 3f
            canvas.drawLine(inset, inset, width - inset, height - inset, ringPaint)
            canvas.drawLine(width - inset, inset, inset, height - inset, ringPaint)
        }
    }

    /**
     * Sets the seconds left before the button can close; 0 fills the ring at once and enables it.
     * A running animation stops.
     */
    fun setFilling(secondsLeft: Int) {
        destroy()
        val filling = if (seconds > 0) 1f - secondsLeft.toFloat() / seconds else 1f
        update(if (secondsLeft <= 0) 1f else filling.coerceIn(0f, 1f))
    }

    // Fills the rest of the ring over the rest of the seconds; does nothing while already running.
    fun startAnimating() {
        if (animator != null || filling >= 1f) return
        if (seconds <= 0) {
            update(1f)
            return
        }
        animator = ValueAnimator.ofFloat(filling, 1f).apply {
            duration = ((1f - filling) * seconds * 1000).toLong()
            interpolator = LinearInterpolator()
            addUpdateListener { update(it.animatedValue as Float) }
            start()
        }
    }

    fun pauseAnimating() {
        animator?.pause()
    }

    fun resumeAnimating() {
        animator?.resume()
    }

    fun destroy() {
        animator?.removeAllUpdateListeners()
        animator?.cancel()
        animator = null
    }

    private fun update(value: Float) {
        filling = value
        isEnabled = value >= 1f
        invalidate()
    }
}
