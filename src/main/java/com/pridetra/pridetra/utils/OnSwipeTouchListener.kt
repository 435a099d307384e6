/*
 * Turns touch events on a view into left or right swipe callbacks. onTouch passes each event to a
 * GestureDetector, whose inner listener judges flings and calls the overridable hooks. Subclasses
 * override onSwipeLeft or onSwipeRight; both do nothing by default.
 */
package com.pridetra.pridetra.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Distance is in pixels and velocity in pixels per second, and both are compared as absolute
 * values.
 */
private const val SWIPE_THRESHOLD = 100
private const val SWIPE_VELOCITY_THRESHOLD = 100

/**
 * Calls onSwipeLeft or onSwipeRight for a mostly horizontal fling past both thresholds.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

    private val gestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    open fun onSwipeLeft() { }

    open fun onSwipeRight() { }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true claims the down event, so onTouch consumes it and the view keeps
         * receiving the rest of the gesture.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // e1 can be null when the detector did not see the down event, and no swipe is
            // reported then.
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            // A fling moving 150 px in x and 40 px in y at 800 px/s passes all three checks and
            // calls onSwipeRight, while a 90 px move does not.
            if (abs(diffX) > abs(diffY) && abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) onSwipeRight() else onSwipeLeft()
                return true
            }
            return false
        }
    }
}
