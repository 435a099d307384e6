/*
 * Pairs an action name with a media id, both defaulting to empty.
 */
package com.pridetra.pridetra.data

data class Action (
    val action:String ="",
    val media_id:String =""
)
