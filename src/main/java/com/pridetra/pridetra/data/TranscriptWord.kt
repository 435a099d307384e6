/*
 * Holds one transcript word with its pre and post text, parsed from JSON by Gson and
 * Java-serializable.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Serializable

data class TranscriptWord(
    val pre: String = "",
    val word: String = "",
    val post: String = "",
    ) : Serializable {
        class Deserializer : ResponseDeserializable<TranscriptWord> {
                override fun deserialize(content: String): TranscriptWord {
                        // Builds a fresh Gson on every call; nothing is cached.
                        return Gson().fromJson(content, TranscriptWord::class.java)
                    }
            }
    }
