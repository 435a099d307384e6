/*
 * Groups Category entries under a header. The deserializer expects a top-level JSON array, where
 * each element is one grouping.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class CategoryListing(
    val header: String = "",
    val list: List<Category> = emptyList()

) : java.io.Serializable {

    class Deserializer : ResponseDeserializable<Array<CategoryListing>> {
        /**
         * A top-level JSON object instead of an array makes Gson throw rather than return an empty
         * array.
         */
        override fun deserialize(content: String): Array<CategoryListing> = Gson().fromJson(content, Array<CategoryListing>::class.java)
    }
}
