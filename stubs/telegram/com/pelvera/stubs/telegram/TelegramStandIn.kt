// Stand-in for Telegram's side of the sign-in: following a login deep link
// (tg://resolve?domain=...&start=<login id>) as a Telegram user is what pressing Start in the bot
// does; the bot then reports that user to the Xone server, which approves the pending login.
package com.pelvera.stubs.telegram

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TelegramStandIn(private val serverUrl: String) {
    private val http = OkHttpClient()

    /** True for the links this stand-in answers. */
    fun handles(link: String) = link.startsWith("tg://")

    /** Approves the login that the link names, as the Telegram user given; returns the server's answer. */
    fun follow(deepLink: String, username: String, phone: String): String {
        val start = deepLink.replaceFirst("tg://", "http://telegram/").toHttpUrl().queryParameter("start")
            ?: error("No login in $deepLink")
        val body = JSONObject().put("start", start).put("username", username).put("phone", phone)
        val request = Request.Builder().url("${serverUrl.trimEnd('/')}/api/telegram/webhook")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { "${it.code} ${it.body?.string().orEmpty()}" }
    }
}
