/*
 * Holds one chat conversation for the UI; updatedAt defaults to the current epoch milliseconds
 * when it is built.
 */
package com.pelvera.mobile.ui

import com.pelvera.mobile.data.ChatMessageItem

data class ChatThread(
    val id: String,
    val title: String,
    val messages: List<ChatMessageItem>,
    val updatedAt: Long = System.currentTimeMillis(),
    val serverId: Int? = null,
    val pinned: Boolean = false,
)
