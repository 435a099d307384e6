/*
 * Enum of three values: NoAnimation, Animation, ReverseAnimation.
 */
package com.pridetra.pridetra.workers

enum class Anim {
    NoAnimation,
    Animation,
    ReverseAnimation
}
