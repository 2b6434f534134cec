/*
 * Describes one ICE server: its URLs plus an optional username and credential.
 */
package com.pelvera.mobile.data

data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
