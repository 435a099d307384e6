/*
 * Describes one category entry with a label, sub-label, action and action URL. The nested Fuel
 * deserializer parses a single JSON object into it with Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Category(
    val label: String = "",
    val sub_label: String = "",
    val action: String = "",
    val action_url: String = ""
) : java.io.Serializable {

    class Deserializer : ResponseDeserializable<Category> {
        override fun deserialize(content: String): Category = Gson().fromJson(content, Category::class.java)
    }
}
