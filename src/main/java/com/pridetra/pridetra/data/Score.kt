/*
 * Holds one score entry, with every field kept as a string, including score and created_at.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Score (
    val score: String = "",
    val created_at: String = "",
    val game_type: String = "",
    val score_text: String = "",
    val game_type_name: String = "",
    val game_type_name_short: String = "",
    val game_type_color: String = ""
){
    /**
     * Parses a single JSON object body, not an array, with a new Gson instance on each call.
     */
    class Deserializer : ResponseDeserializable<Score> {
        override fun deserialize(content: String): Score = Gson().fromJson(content, Score::class.java)
    }
}
