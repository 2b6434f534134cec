package com.pelvera.mobile.data

import android.graphics.Bitmap

/**
 * role is an unchecked String; any value is accepted here.
 */
data class ChatMessageItem(
    val role: String,
    val content: String,
    // Empty unless a screen must find the message again (a streaming placeholder).
    val id: String = "",
    val model: String? = null,
    val image: Bitmap? = null,
    val usage: ChatUsage? = null,
    val attachedImages: List<Bitmap> = emptyList(),
) {
    // The first chat screen builds and reads messages by speaker rather than by role.
    constructor(fromUser: Boolean, content: String) : this(if (fromUser) "user" else "assistant", content)
    val fromUser: Boolean get() = role == "user"
}

/** Token use of one reply, as the agent chat's bubble shows it. */
data class ChatUsage(val promptTokens: Int, val completionTokens: Int, val costUsd: Double?) {
    fun totalTokens(): Int = promptTokens + completionTokens
}
