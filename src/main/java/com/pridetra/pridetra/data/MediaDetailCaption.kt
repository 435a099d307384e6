/*
 * Holds one caption entry and builds it from a Fuel response body with Gson, which matches JSON
 * keys to these property names exactly.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class MediaDetailCaption (
    val frame_in: String = "",
    val ntext: String = "",
    val nlang_id: String = "",
    val nlang_name: String = "",
    val ttext: String = "",
    val tlang_id: String = "",
    val tlang_name: String = "",
    val rtext: Any = Object(),
    val rlang_id: Any = Object(),
    val rlang_name: Any = Object(),
    val index: Int = 0
) {
    class Deserializer : ResponseDeserializable<MediaDetailCaption> {
        /**
         * Absent keys keep their defaults, because every parameter has one.
         */
        override fun deserialize(content: String): MediaDetailCaption
                = Gson().fromJson(content, MediaDetailCaption::class.java)
    }
}
