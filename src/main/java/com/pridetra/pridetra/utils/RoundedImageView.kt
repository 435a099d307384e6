/*
 * Draws an ImageView with rounded corners by clipping the canvas to a rounded rectangle covering
 * the whole view before the image is drawn.
 */
package com.pridetra.pridetra.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundedImageView : ImageView {
    constructor(context: Context) : super(context) {}
    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
    }

    override fun onDraw(canvas: Canvas) {
        val clipPath = Path()
        // Corner radius is fixed at 12 pixels on both axes, independent of screen density.
        clipPath.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 12f, 12f, Path.Direction.CW)
        // The clip must be set before super.onDraw, or the image would draw with square corners.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
