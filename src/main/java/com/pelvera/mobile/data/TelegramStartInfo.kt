/*
 * The server's answer to starting a Telegram login: a session id to poll and a link to open.
 */
package com.pelvera.mobile.data

data class TelegramStartInfo(
    val sessionId: String,
    val deepLink: String,
)
