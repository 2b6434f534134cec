package com.pelvera.mobile.data

/**
 * The generated toString includes token, so printing this object exposes it.
 */
data class AuthSession(
    val token: String,
    val userId: Int,
    val username: String,
    val phoneNumber: String,
)
