/*
 * A success flag and message pair, defaulting to false and empty.
 */
package com.pridetra.pridetra.data

data class MsgResponse(
    val success: Boolean = false,
    val msg: String = ""
)
