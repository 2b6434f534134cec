package com.pelvera.mobile.data

/**
 * role is an unchecked String; any value is accepted here.
 */
data class ChatMessageItem(
    val role: String,
    val content: String,
)
