/*
 * Serializable settings row where only selected is mutable, so it toggles in place.
 */
package com.pridetra.pridetra.data

import java.io.Serializable

data class SettingsItem(
    val id: Int,
    val title: String,
    var selected: Boolean = false,
    val group: Int
) : Serializable
