/*
 * Registration response with a success flag, message and nested UserData, all defaulted.
 */
package com.pridetra.pridetra.data

data class RegisterResponse(
    val success: Boolean = false,
    val msg: String = "",
    val userData: UserData = UserData()
)
