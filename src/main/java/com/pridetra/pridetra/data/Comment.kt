/*
 * Models one comment with its caption context as received in JSON, and gives Fuel a deserializer
 * that turns a response body into it via Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Property names are the JSON keys verbatim, since nothing renames them; because every parameter
 * has a default, Kotlin emits a no-arg constructor, so keys missing from the body keep these
 * defaults.
 */
data class Comment (
    val comment: String = "",
    val level: String = "",
    val comment_id: String = "",
    val caption_id: String = "",
    val cap_text: String = "",
    val caption_number: Any = Any(),
    val cap_time_in: Double = 0.0,
    val cap_time_out: Double = 0.0,
    val trans_text: String = "",
    val trans_text_lang_id: String = "",
    val media_lang_id: String = "",
    val reply_to_username: Any = Any(),
    val show_employee_indicator: Boolean = false,
    val moderation_queue: Int = 0,
    val staff_text: String = "",
    val allow_edit: Boolean = false,
    val prevent_delete: Boolean = false,
    val in_moderation_text: String = "",
    val display_name: String = "",
    val display_date: String = "",
    val created_at: String = "",
    val can_be_replied_to: Boolean = false,
    val reply_text: String = "",
    val edit_text: String = "",
    val delete_text: String = "",
    val delete_warning_text: String = "",
    val gravatar_url: String = ""
) {
    /**
     * Fuel hands this the response body as text and gets back one Comment.
     */
    class Deserializer : ResponseDeserializable<Comment> {
        /**
         * A fresh Gson is built per call; the body must be a single JSON object, not an array.
         */
        override fun deserialize(content: String): Comment = Gson().fromJson(content, Comment::class.java)
    }
}
