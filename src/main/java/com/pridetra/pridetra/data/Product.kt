/*
 * Realm-stored product record that also arrives from the network: Fuel hands a JSON array response
 * body to the nested Deserializer, which uses Gson to build Product instances.
 */
package com.pridetra.pridetra.data

import com.google.gson.Gson
import com.github.kittinunf.fuel.core.ResponseDeserializable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/**
 * The class is open and every parameter has a default because Realm subclasses model classes and
 * needs a no-argument constructor.
 */
open class Product(
    @PrimaryKey var productKey: Int = 1,
    var product_id: Int = 0,
    var product_lang_id: String = "",
    var product_lang_name: String = "",
    var product_lang_name_localized: String = "",
    var product_logo: String = ""
) : RealmObject(), Serializable {

    class Deserializer : ResponseDeserializable<Array<Product>> {
        override fun deserialize(content: String): Array<Product> = Gson().fromJson(content,
            Array<Product>::class.java)
    }
}
