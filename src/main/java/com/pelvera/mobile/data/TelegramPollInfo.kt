/*
 * One poll reply for a pending Telegram login, with an optional suggested username.
 */
package com.pelvera.mobile.data

data class TelegramPollInfo(val status: String, val suggestedUsername: String?)
