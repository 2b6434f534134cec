// Stand-in for the Xone server, which cannot be had here: a small HTTP and WebSocket server on
// 127.0.0.1 (okhttp's MockWebServer does the serving) that keeps everything in memory: users and
// their tokens, pending Telegram logins, AI threads and messages, the month's token use, a stand-in
// AI model that streams a reply computed from the request, contacts, Comms messages, the briefing,
// the ICE server list and the call rooms, whose sockets it relays signalling frames between.
package com.pelvera.stubs.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.time.Instant
import java.util.UUID

class XoneStandInServer(private val loginTtlMs: Long = 5 * 60_000L) {
    private class User(val id: Int, val username: String, val phone: String, val token: String)
    private class Login(val id: String, val expiresAt: Long, var user: User? = null, var telegramUsername: String? = null)
    private class Thread(val id: Int, val ownerId: Int, var title: String, val model: String, var updatedAt: Long) {
        val messages = mutableListOf<Pair<String, String>>()
    }
    private class Contact(val ownerId: Int, val user: User, val displayName: String)
    private class Message(val id: Int, val from: String, val to: String, val text: String, val createdAt: Long)

    private val lock = Any()
    private val users = mutableListOf<User>()
    private val logins = mutableMapOf<String, Login>()
    private val threads = mutableListOf<Thread>()
    private val tokensUsed = mutableMapOf<Int, Int>()
    private val opens = mutableMapOf<Int, Int>()
    private val calls = mutableMapOf<Int, Int>()
    private val contacts = mutableListOf<Contact>()
    private val messages = mutableListOf<Message>()
    private val rooms = mutableMapOf<String, MutableMap<Int, WebSocket>>()
    private var nextId = 1

    private val server = MockWebServer()

    val freeMonthlyTokens = 20_000

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = runCatching { route(request) }
                .getOrElse { error(500, it.message ?: "server error") }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString().trimEnd('/')
    }

    fun shutdown() = server.shutdown()

    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(JSONObject().put("error", message), code)

    private fun route(request: RecordedRequest): MockResponse {
        val url = requireNotNull(request.requestUrl)
        val path = url.encodedPath
        val method = request.method.orEmpty()
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        // Routes that need no signed-in user.
        when {
            method == "POST" && path == "/api/auth/telegram/start" -> return startLogin()
            method == "GET" && path.startsWith("/api/auth/telegram/poll/") -> return pollLogin(path.substringAfterLast('/'))
            method == "POST" && path == "/api/auth/telegram/complete" -> return completeLogin(body)
            method == "POST" && path == "/api/telegram/webhook" -> return telegramWebhook(body)
            method == "GET" && path == "/plans" -> return plansPage()
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: url.queryParameter("token")
        val user = synchronized(lock) { users.firstOrNull { it.token == token } }
            ?: return error(401, "Sesi tidak valid")
        val segments = url.pathSegments
        return when {
            path.startsWith("/ws/call/") -> joinRoom(user, segments.last())
            method == "POST" && path == "/api/mobile/open" -> synchronized(lock) {
                opens[user.id] = (opens[user.id] ?: 0) + 1
                json(JSONObject().put("ok", true))
            }
            method == "GET" && path == "/api/ai/status" -> json(status(user))
            method == "GET" && path == "/api/ai/threads" -> synchronized(lock) {
                json(JSONArray(threads.filter { it.ownerId == user.id }.sortedByDescending { it.updatedAt }.map(::threadJson)))
            }
            method == "POST" && path == "/api/ai/threads" -> synchronized(lock) {
                val thread = Thread(nextId++, user.id, body.optString("title").ifBlank { "Chat" }, body.optString("model"), System.currentTimeMillis())
                threads += thread
                json(threadJson(thread))
            }
            path.startsWith("/api/ai/threads/") -> threadRoute(user, method, segments, body)
            method == "POST" && path == "/api/ai/gateway/stream" -> gateway(user, body)
            method == "GET" && path == "/api/calls/ice-servers" ->
                json(JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478"))))
            method == "GET" && path == "/api/contacts" -> synchronized(lock) {
                json(JSONArray(contacts.filter { it.ownerId == user.id }.map(::contactJson)))
            }
            method == "POST" && path == "/api/contacts" -> addContact(user, body)
            method == "GET" && path == "/api/messages" -> synchronized(lock) {
                val other = url.queryParameter("with").orEmpty()
                json(JSONArray(messages.filter {
                    (it.from == user.username && it.to == other) || (it.from == other && it.to == user.username)
                }.map(::messageJson)))
            }
            method == "POST" && path == "/api/messages" -> synchronized(lock) {
                val to = body.optString("to")
                if (users.none { it.username == to }) return error(404, "Pengguna @$to tidak ditemukan")
                val message = Message(nextId++, user.username, to, body.optString("text"), System.currentTimeMillis())
                messages += message
                json(messageJson(message))
            }
            method == "GET" && path == "/api/briefing" -> json(JSONObject().put("briefing", briefing(user)))
            else -> error(404, "Not found: $method $path")
        }
    }

    // ---- Telegram login ----

    private fun startLogin(): MockResponse = synchronized(lock) {
        val login = Login(UUID.randomUUID().toString(), System.currentTimeMillis() + loginTtlMs)
        logins[login.id] = login
        json(JSONObject().put("session_id", login.id).put("deep_link", "tg://resolve?domain=xone_login_bot&start=${login.id}"))
    }

    private fun pollLogin(id: String): MockResponse = synchronized(lock) {
        val login = logins[id] ?: return error(404, "Login tidak ditemukan")
        val status = when {
            login.user != null -> "approved"
            System.currentTimeMillis() > login.expiresAt -> "expired"
            else -> "pending"
        }
        json(JSONObject().put("status", status).put("suggested_username", login.telegramUsername ?: JSONObject.NULL))
    }

    /** Telegram's bot reports that a user pressed Start on the login link. */
    private fun telegramWebhook(body: JSONObject): MockResponse = synchronized(lock) {
        val login = logins[body.optString("start")] ?: return error(404, "Login tidak ditemukan")
        if (System.currentTimeMillis() > login.expiresAt) return error(410, "Login kedaluwarsa")
        val username = body.getString("username")
        login.telegramUsername = username
        login.user = users.firstOrNull { it.username == username }
            ?: User(nextId++, username, body.optString("phone"), UUID.randomUUID().toString()).also { users += it }
        json(JSONObject().put("ok", true))
    }

    private fun completeLogin(body: JSONObject): MockResponse = synchronized(lock) {
        val login = logins[body.optString("session_id")] ?: return error(404, "Login tidak ditemukan")
        val user = login.user ?: return error(409, "Login belum disetujui")
        logins.remove(login.id)
        json(JSONObject().put("token", user.token).put("user_id", user.id).put("username", user.username).put("phone", user.phone))
    }

    private fun plansPage(): MockResponse = MockResponse().setHeader("Content-Type", "text/html")
        .setBody("<html><body><h1>Xone plans</h1><p>Free: $freeMonthlyTokens tokens a month.</p><p>Pro: unlimited.</p></body></html>")

    // ---- AI threads, status and the stand-in model ----

    private fun threadJson(t: Thread) = JSONObject().put("id", t.id).put("title", t.title).put("model", t.model)
        .put("updated_at", Instant.ofEpochMilli(t.updatedAt).toString())

    private fun threadRoute(user: User, method: String, segments: List<String>, body: JSONObject): MockResponse = synchronized(lock) {
        val thread = threads.firstOrNull { it.id == segments[3].toIntOrNull() && it.ownerId == user.id }
            ?: return error(404, "Thread tidak ditemukan")
        when {
            method == "DELETE" && segments.size == 4 -> {
                threads.remove(thread)
                json(JSONObject().put("ok", true))
            }
            method == "GET" && segments.getOrNull(4) == "messages" ->
                json(JSONArray(thread.messages.map { JSONObject().put("role", it.first).put("content", it.second) }))
            method == "POST" && segments.getOrNull(4) == "messages" -> {
                thread.messages += body.getString("role") to body.getString("content")
                thread.updatedAt = System.currentTimeMillis()
                json(JSONObject().put("ok", true))
            }
            else -> error(404, "Not found")
        }
    }

    private fun status(user: User): JSONObject = synchronized(lock) {
        val used = tokensUsed[user.id] ?: 0
        JSONObject().put("plan", "free").put("edition", "mobile").put("pro_active", false)
            .put("free_monthly_tokens", freeMonthlyTokens).put("tokens_used_month", used)
            .put("tokens_remaining_free", maxOf(0, freeMonthlyTokens - used)).put("gateway_configured", true)
    }

    /**
     * The stand-in model: its reply restates the last user message, counts the conversation, and
     * quotes the file context when one is sent, so every reply follows from its request. It is
     * streamed as server-sent events, a word at a time, and its words count as used tokens.
     */
    private fun gateway(user: User, body: JSONObject): MockResponse {
        val model = body.optString("model").ifBlank { "xone-pro-default" }
        val history = body.optJSONArray("messages") ?: JSONArray()
        val turns = (0 until history.length()).map { history.getJSONObject(it) }
        val question = turns.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty().trim()
        val fileContext = body.optString("file_context").trim()
        if (synchronized(lock) { (tokensUsed[user.id] ?: 0) >= freeMonthlyTokens }) {
            return error(402, "Kuota token bulan ini habis")
        }
        val reply = buildString {
            append("[$model] Jawaban untuk \"${question.take(200)}\"")
            append(" (pesan ke-${turns.count { it.optString("role") == "user" }} di percakapan ini).")
            if (fileContext.isNotEmpty()) {
                // The app heads each tab's text with "[Isi Tab NAME (STATUS)]:"; the quote is the
                // first line under the first such header, or the first line when there is none.
                val lines = fileContext.lines()
                val text = lines.drop(lines.indexOfFirst { it.startsWith("[Isi Tab ") && it.endsWith("]:") } + 1)
                val quoted = text.firstOrNull { it.isNotBlank() }.orEmpty().trim()
                append(" Berdasarkan berkas (${fileContext.length} karakter): \"${quoted.take(120)}\".")
            }
        }
        val words = reply.split(" ")
        synchronized(lock) { tokensUsed[user.id] = (tokensUsed[user.id] ?: 0) + words.size + question.split(" ").size }
        val events = buildString {
            append("data: ").append(JSONObject().put("model", model)).append("\n\n")
            words.forEachIndexed { i, w ->
                append("data: ").append(JSONObject().put("delta", if (i == 0) w else " $w")).append("\n\n")
            }
            append("data: [DONE]\n\n")
        }
        return MockResponse().setHeader("Content-Type", "text/event-stream").setChunkedBody(events, 64)
    }

    // ---- Comms ----

    private fun contactJson(c: Contact) = JSONObject().put("id", c.user.id).put("username", c.user.username)
        .put("display_name", c.displayName).put("phone", c.user.phone)

    private fun messageJson(m: Message) = JSONObject().put("id", m.id).put("from", m.from).put("to", m.to)
        .put("text", m.text).put("created_at", m.createdAt)

    private fun addContact(user: User, body: JSONObject): MockResponse = synchronized(lock) {
        val username = body.optString("username").trim().removePrefix("@")
        val other = users.firstOrNull { it.username == username } ?: return error(404, "Pengguna @$username tidak ditemukan")
        val existing = contacts.firstOrNull { it.ownerId == user.id && it.user.id == other.id }
        val contact = existing ?: Contact(user.id, other, body.optString("display_name").ifBlank { other.username }).also { contacts += it }
        json(contactJson(contact))
    }

    private fun briefing(user: User): String = synchronized(lock) {
        val own = threads.filter { it.ownerId == user.id }.sortedByDescending { it.updatedAt }
        val contactNames = contacts.filter { it.ownerId == user.id }.map { it.displayName }
        val inbox = messages.filter { it.to == user.username }
        buildString {
            appendLine("Briefing untuk @${user.username}")
            appendLine("- ${own.size} thread AI" + if (own.isEmpty()) "" else ", terbaru: \"${own.first().title}\"")
            appendLine("- ${own.sumOf { it.messages.size }} pesan AI tersimpan")
            appendLine("- ${contactNames.size} kontak" + if (contactNames.isEmpty()) "" else ": ${contactNames.joinToString()}")
            appendLine("- ${inbox.size} pesan masuk" + (inbox.lastOrNull()?.let { " (terakhir dari @${it.from}: \"${it.text.take(60)}\")" } ?: ""))
            appendLine("- ${calls[user.id] ?: 0} panggilan")
            append("- Token terpakai bulan ini: ${tokensUsed[user.id] ?: 0} dari $freeMonthlyTokens")
        }
    }

    // ---- Call rooms ----

    /**
     * A joining socket gets the roster of the others in the room; they get peer-joined. Every frame
     * is stamped with its sender and goes to to_user_id when given, else to all the others.
     */
    private fun joinRoom(user: User, roomId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val others = synchronized(lock) {
                calls[user.id] = (calls[user.id] ?: 0) + 1
                val room = rooms.getOrPut(roomId) { mutableMapOf() }
                room.remove(user.id)?.close(1000, "replaced")
                val others = room.toMap()
                room[user.id] = webSocket
                others
            }
            val roster = JSONArray(others.keys.map { id -> JSONObject().put("user_id", id).put("username", usernameOf(id)) })
            webSocket.send(JSONObject().put("type", "roster").put("participants", roster).toString())
            val joined = JSONObject().put("type", "peer-joined").put("user_id", user.id).put("username", user.username).toString()
            others.values.forEach { it.send(joined) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            frame.put("from_user_id", user.id).put("from", user.username)
            val to = frame.optInt("to_user_id", -1)
            val targets = synchronized(lock) { rooms[roomId].orEmpty().filter { (id, _) -> id != user.id && (to < 0 || id == to) } }
            targets.values.forEach { it.send(frame.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) {
            val others = synchronized(lock) {
                val room = rooms[roomId] ?: return
                if (room[user.id] !== webSocket) return
                room.remove(user.id)
                if (room.isEmpty()) rooms.remove(roomId)
                room.values.toList()
            }
            val left = JSONObject().put("type", "peer-left").put("user_id", user.id).toString()
            others.forEach { it.send(left) }
        }
    })

    private fun usernameOf(id: Int) = synchronized(lock) { users.first { it.id == id }.username }
}

/** Starts the stand-in server on the port given (default 8787) until the process is stopped. */
fun main(args: Array<String>) {
    val url = XoneStandInServer().start(args.firstOrNull()?.toInt() ?: 8787)
    println("Xone stand-in server on $url")
    Object().let { synchronized(it) { it.wait() } }
}
