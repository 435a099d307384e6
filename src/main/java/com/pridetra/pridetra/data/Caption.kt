/*
 * Holds one timed caption line with its transcript, romanization and translation, as full text and
 * as word lists; the nested Deserializer turns a JSON response body into a Caption with Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Serializable

data class Caption(
    val time_in: Double = 0.0,
    val time_out: Double = 0.0,
    val transcript_words: List<TranscriptWord> = emptyList(),
    val romanization_words: List<TranscriptWord> = emptyList(),
    val translation_words: List<TranslationWord> = emptyList(),
    val transcript: String = "",
    val romanization: String ="",
    val translation: String = "",
    val caption_id: String = ""
): Serializable {

    class  Deserializer: ResponseDeserializable<Caption> {
        override fun deserialize(content: String): Caption {
            // A new Gson instance is built on every call.
            return Gson().fromJson(content, Caption::class.java)
        }
    }
}
