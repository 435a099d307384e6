/*
 * Describes a flashcard with front and back text, ids and an audio file name, and lets Fuel parse
 * a JSON array of cards with Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Serializable

data class VocabularyCard(
    val front: String = "",
    val back: String = "",
    val card_id: String = "",
    val card_source: String = "",
    val front_audio_file: String = ""
) : Serializable {
    class DeserializeArray: ResponseDeserializable<Array<VocabularyCard>> {
        /**
         * Expects a top-level JSON array; any other shape makes Gson throw.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Array<VocabularyCard>::class.java)
    }
}
