/*
 * Describes one subscription record parsed from JSON by Gson, whose field names must match the
 * JSON keys exactly, including underscores.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Subscription(
    val end_date: Int = 0,
    val product_id: Int = 0,
    val is_group: Boolean = false,
    val is_recurring: Boolean = false,
    val purchase_id: Int = 0,
    val payment_provider: String = "",
    val plan_type: String = "",
    val current: Boolean = false,
) {
    class Deserializer : ResponseDeserializable<Subscription> {
        /**
         * Fuel passes the body text here; malformed JSON makes Gson throw.
         */
        override fun deserialize(content: String): Subscription {
            return Gson().fromJson(content, Subscription::class.java)
        }
    }
}
