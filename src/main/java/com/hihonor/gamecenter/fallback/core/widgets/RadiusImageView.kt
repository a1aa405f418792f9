/*
 * Clips an ImageView's drawing to a rounded rectangle that covers the whole view, rebuilt on each
 * draw from the current size and radius.
 */
package com.hihonor.gamecenter.fallback.core.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView whose image is drawn with rounded corners of [radius] px (8 dp by default).
 */
class RadiusImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    var radius: Float = 8 * context.resources.displayMetrics.density
        set(value) {
            field = value
            // Invalidating makes the next onDraw rebuild the clip with the new radius.
            invalidate()
        }

    private val clip = Path()
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW)
        // Restoring to this saved count removes the clip, so later drawing on the canvas is not
        // rounded.
        val saved = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restoreToCount(saved)
    }
}
