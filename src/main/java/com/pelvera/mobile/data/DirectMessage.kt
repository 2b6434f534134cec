package com.pelvera.mobile.data

/**
 * One Comms message between two users, as the server keeps it; createdAt is epoch milliseconds.
 */
data class DirectMessage(
    val id: Int,
    val fromUsername: String,
    val toUsername: String,
    val text: String,
    val createdAt: Long,
)
