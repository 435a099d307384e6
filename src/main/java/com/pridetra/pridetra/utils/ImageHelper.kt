/*
 * Flashes a view once: it fades in, then fades out after the fade-in ends, and is left invisible.
 */
package com.pridetra.pridetra.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import com.pridetra.pridetra.R

private const val DURATION_BUTTONS_FADE_IN = 500L
private const val DURATION_BUTTONS_FADE_OUT = 250L

fun startImageAnimation(context: Context, view: View, durationIn: Long = DURATION_BUTTONS_FADE_IN, durationOut: Long = DURATION_BUTTONS_FADE_OUT) {
    val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
    fadeIn.duration = durationIn

    val fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
    // The fade-out is offset by durationIn so it starts only once the fade-in is done; with the
    // defaults it runs from 500 to 750 ms.
    fadeOut.startOffset = durationIn
    fadeOut.duration = durationOut

    // Passing false lets each animation keep its own interpolator instead of sharing the set's.
    val animationSet = AnimationSet(false)
    animationSet.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            // The view property is set to 1 so the view is visible while the animations run.
            view.alpha = 1f
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // Animations do not change the view's own alpha, so setting 0 here keeps the view
            // hidden after the set ends instead of letting it reappear.
            view.alpha = 0f
        }
    })
    animationSet.addAnimation(fadeIn)
    animationSet.addAnimation(fadeOut)

    view.startAnimation(animationSet)
}
