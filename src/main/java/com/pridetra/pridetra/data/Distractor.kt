/*
 * Holds a word and its distractor strings, which the Deserializer builds from a Fuel response body
 * with Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Distractor (val word:String, val distractors:List<String> = emptyList()) {
    class Deserializer : ResponseDeserializable<Distractor> {
        override fun deserialize(content: String) = Gson().fromJson(content, Distractor::class.java)
    }
}
