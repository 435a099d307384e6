/*
 * Holds a media item's details and builds them from a Fuel response body with Gson, nesting
 * scores, comments and captions.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class MediaDetails (
    val description_html: String = "",
    val description_text: String = "",
    val scores: List<Score> = emptyList(),
    val no_score_reason: Any = Object(),
    val captions: List<MediaDetailCaption> = emptyList(),
    val no_captions_reason: Any = Object(),
    val is_student: Boolean = false,
    val show_captions: Boolean = false,
    val is_logged_in: Boolean = false,
    val comments: List<Comment> = emptyList()
) {
    class Deserializer : ResponseDeserializable<MediaDetails> {
        /**
         * Gson fills each caption list element with MediaDetailCaption's own fields directly,
         * without calling that class's Deserializer.
         */
        override fun deserialize(content: String): MediaDetails
                = Gson().fromJson(content, MediaDetails::class.java)
    }
}
