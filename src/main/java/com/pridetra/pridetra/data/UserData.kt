/*
 * Holds the account data parsed from a JSON response, including the nested subscriptions list.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserData(
    val user_id: Int = 0,
    val username: String = "",
    val email: String = "",
    val first_name: String = "",
    val last_name: String = "",
    val cookie_token: String = "",
    val needs_registration: Boolean = true,
    val no_access_reason: String = "",
    val subscriptions: List<Subscription> = listOf(),
) {
    class Deserializer : ResponseDeserializable<UserData> {
        override fun deserialize(content: String): UserData {
            return Gson().fromJson(content, UserData::class.java)
        }
    }
}
