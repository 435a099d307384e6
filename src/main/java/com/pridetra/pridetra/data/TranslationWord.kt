/*
 * Holds one translation word with its pre and post text and a rarity flag, parsed from JSON by
 * Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Serializable

data class TranslationWord(
    val pre: String = "",
    val word: String = "",
    val post: String = "",
    val is_rare: Boolean = false,
) : Serializable {
    class Deserializer : ResponseDeserializable<TranslationWord> {
        override fun deserialize(content: String): TranslationWord {
            return Gson().fromJson(content, TranslationWord::class.java)
        }
    }
}
