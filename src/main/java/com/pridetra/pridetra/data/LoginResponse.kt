/*
 * Login reply carrying a success flag, the user's data and an error list, which the Deserializer
 * builds from a Fuel response body with Gson.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class LoginResponse(val success: Boolean = false, val user: UserData = UserData(), val error:List<Any> = emptyList()){
    class Deserializer : ResponseDeserializable<LoginResponse> {
        override fun deserialize(content: String) = Gson().fromJson(content, LoginResponse::class.java)
    }
}
