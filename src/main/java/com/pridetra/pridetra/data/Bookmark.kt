/*
 * Wraps a single bookmarked flag, false unless given otherwise.
 */
package com.pridetra.pridetra.data

data class Bookmark (
    val bookmarked:Boolean = false
)
