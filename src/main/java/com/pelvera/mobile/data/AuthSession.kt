package com.pelvera.mobile.data

/**
 * The generated toString includes token, so printing this object exposes it.
 */
data class AuthSession(
    val token: String,
    val userId: Int,
    val username: String,
    val phoneNumber: String,
    // Chat settings the voice path reads: a null baseUrl keeps the client's own server.
    val baseUrl: String? = null,
    val aiEnableFileContext: Boolean = true,
    val aiEnableTts: Boolean = true,
)
