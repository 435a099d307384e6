/*
 * Holds the language ids and names for a transcript, its romanization and its translation, plus
 * the captions. The nested Fuel deserializer builds it from a JSON response body with Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Serializable

data class CaptionData(
    val transcript_lang_id: String = "",
    val transcript_lang: String = "",
    val romanization_lang_id: String = "",
    val romanization_lang: String = "",
    val translation_lang_id: String = "",
    val translation_lang: String = "",
    val captions: List<Caption> = listOf(),
) : Serializable {

    class Deserializer : ResponseDeserializable<CaptionData> {
        /**
         * Gson matches JSON keys to these snake_case property names exactly, so they must follow
         * the response's keys.
         */
        override fun deserialize(content: String): CaptionData = Gson().fromJson(content, CaptionData::class.java)

    }

}
