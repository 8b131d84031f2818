/*
 * Draws a white arc covering three quarters of a circle, with the open quarter turning once a
 * second while the animator runs. Each animator tick moves startAngle and redraws the view.
 * Callers start the animation with startAnimating and end it with stopAnimating.
 */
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
 * A spinning arc shown while the ad content loads. With wrap_content it measures 40x40dp.
 */
internal class LoadingView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcBounds = RectF()
    private var startAngle = 0f
    private var animator: ValueAnimator? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps the wanted size unless the parent's spec overrides it: an exact spec
        // wins, and an at-most spec smaller than the wanted size caps it. At density 2 the wanted
        // size is 80px.
        val size = (sizeDp * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = strokeDp * resources.displayMetrics.density
        paint.strokeWidth = stroke
        // The stroke is centred on the arc's path, so insetting by a full stroke leaves half a
        // stroke of margin at each edge. At density 2 the stroke is 8px, and an 80px view draws
        // its arc between 8 and 72.
        arcBounds.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint)
    }

    // Turns the arc once a second until stopAnimating; a second call while running does nothing.
    fun startAnimating() {
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = rotationTime
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                startAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnimating() {
        // Clearing the field lets the next startAnimating create a fresh animator; otherwise its
        // guard would block any restart.
        animator?.cancel()
        animator = null
    }

    companion object {
        private const val sizeDp = 40
        private const val strokeDp = 4
        private const val sweepAngle = 270f
        private const val rotationTime = 1000L
    }
}
