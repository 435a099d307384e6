/*
 * Serializable search term with an integer priority; the nested Fuel deserializer turns a JSON
 * array body into terms with a new Gson instance each call.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Serializable

data class SearchTerm (
    val term: String = "",
    val priority: Int = 0
    ) : Serializable {
    class DeserializeArray : ResponseDeserializable<Array<SearchTerm>> {
        override fun deserialize(content: String): Array<SearchTerm> = Gson().fromJson(content, Array<SearchTerm>::class.java)
    }
}
