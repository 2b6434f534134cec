/*
 * Wraps the Xone server's JSON-over-HTTP API: Telegram sign-in, AI status, threads and streamed
 * chat, contacts, direct messages, call setup and the briefing. Each public call builds a request
 * with request() and url(), runs it through call() on the IO dispatcher, and checked() turns any
 * non-2xx reply into ApiException before org.json parses the body. Streamed chat goes through
 * streamGateway, which reads server-sent event lines on IO and hands each parsed event back in the
 * collector's context. agentToken is mutable state read by the agent-chat methods, which sign with
 * whatever it holds when they run.
 */
package com.pelvera.mobile.data

import com.pelvera.mobile.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * An HTTP error from the Xone server; code is the status code.
 */
class ApiException(val code: Int, message: String) : IOException(message)

/**
 * The gateway's finished reply and the model that wrote it.
 */
data class AiGatewayAnswer(val message: String, val model: String)

/**
 * The Xone server's API. The base URL is BuildConfig.XONE_SERVER_URL unless the system property
 * "xone.server.url" points it elsewhere (the stand-in server on this machine). Every call does its
 * I/O off the main thread; streamed pieces are handed to the callbacks in the caller's context, so
 * they may write Compose state.
 */
class XoneApiClient(
    val baseUrl: String = System.getProperty("xone.server.url") ?: BuildConfig.XONE_SERVER_URL,
) {
    /**
     * One client serves every request of this instance, including the long-lived gateway stream;
     * connecting may take up to 10 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // Streamed replies may pause between pieces.
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Trailing slashes on the base are dropped so paths that start with '/' join cleanly: a base
     * "x/" plus "/api" gives "x/api".
     */
    private fun url(path: String, base: String = baseUrl): String = base.trimEnd('/') + path

    /**
     * A null token leaves out the Authorization header, which the Telegram login calls need
     * because they run before any session exists; base lets the gateway stream target another
     * server.
     */
    private fun request(path: String, token: String?, base: String = baseUrl): Request.Builder =
        Request.Builder().url(url(path, base)).apply {
            if (token != null) header("Authorization", "Bearer $token")
        }

    /**
     * Returns the response unchanged on 2xx. Otherwise it reads the body and uses a non-blank JSON
     * "error" field, else "HTTP <code>", then closes the response and throws. For example, a 500
     * with an HTML body gives ApiException(500, "HTTP 500").
     */
    private fun Response.checked(): Response {
        if (!isSuccessful) {
            val detail = body?.string().orEmpty()
            // A non-JSON body makes the parse throw, which runCatching turns into null, and a
            // missing key gives an empty string; both cases fall back to the status text.
            val message = runCatching { JSONObject(detail).optString("error") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "HTTP $code"
            // The response must be closed here because throwing skips the caller's use block.
            close()
            throw ApiException(code, message)
        }
        return this
    }

    /**
     * execute() blocks, so it runs inside the IO dispatcher and callers may be on the main thread;
     * use closes the response after reading, and a missing body yields an empty string.
     */
    private suspend fun call(builder: Request.Builder): String = withContext(Dispatchers.IO) {
        http.newCall(builder.build()).execute().checked().use { it.body?.string().orEmpty() }
    }

    private suspend fun get(path: String, token: String?): String = call(request(path, token))

    /**
     * A null body still sends "{}", because OkHttp needs a request body for POST; DELETE sends it
     * too.
     */
    private suspend fun send(method: String, path: String, token: String?, body: JSONObject? = null): String =
        call(request(path, token).method(method, (body ?: JSONObject()).toString().toRequestBody(jsonType)))

    /**
     * Returns the array's objects in order; getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * The reply body is read and discarded; only a failure status surfaces, as ApiException.
     */
    suspend fun trackMobileOpen(token: String) {
        send("POST", "/api/mobile/open", token)
    }

    /**
     * Every field except tokens_remaining_free is required, and a missing one throws
     * JSONException; a null or absent tokens_remaining_free gives null.
     */
    suspend fun getAiStatus(token: String): AiGatewayStatus {
        val o = JSONObject(get("/api/ai/status", token))
        return AiGatewayStatus(
            plan = o.getString("plan"),
            edition = o.getString("edition"),
            proActive = o.getBoolean("pro_active"),
            freeMonthlyTokens = o.getInt("free_monthly_tokens"),
            tokensUsedMonth = o.getInt("tokens_used_month"),
            tokensRemainingFree = if (o.isNull("tokens_remaining_free")) null else o.getInt("tokens_remaining_free"),
            gatewayConfigured = o.getBoolean("gateway_configured"),
        )
    }

    /**
     * Shared by listing and creating threads; all four keys must be present.
     */
    private fun threadOf(o: JSONObject) = AiThreadSummary(
        id = o.getInt("id"),
        title = o.getString("title"),
        model = o.getString("model"),
        updatedAt = o.getString("updated_at"),
    )

    suspend fun listAiThreads(token: String): List<AiThreadSummary> =
        JSONArray(get("/api/ai/threads", token)).objects().map(::threadOf)

    /**
     * Messages keep the server's array order, and each is reduced to role and content.
     */
    suspend fun getAiThreadMessages(token: String, id: Int): List<ChatMessageItem> =
        JSONArray(get("/api/ai/threads/$id/messages", token)).objects().map {
            ChatMessageItem(role = it.getString("role"), content = it.getString("content"))
        }

    suspend fun createAiThread(token: String, title: String, model: String): AiThreadSummary =
        threadOf(JSONObject(send("POST", "/api/ai/threads", token, JSONObject().put("title", title).put("model", model))))

    suspend fun appendAiThreadMessage(token: String, id: Int, role: String, content: String) {
        send("POST", "/api/ai/threads/$id/messages", token, JSONObject().put("role", role).put("content", content))
    }

    suspend fun deleteAiThread(token: String, id: Int) {
        send("DELETE", "/api/ai/threads/$id", token)
    }

    /**
     * Builds the gateway request body. file_context and model are added only when non-blank, so an
     * empty model string sends no model key.
     */
    private fun chatBody(messages: List<ChatMessageItem>, fileContext: String?, model: String?) = JSONObject().apply {
        put("messages", JSONArray(messages.map { JSONObject().put("role", it.role).put("content", it.content) }))
        if (!fileContext.isNullOrBlank()) put("file_context", fileContext)
        if (!model.isNullOrBlank()) put("model", model)
    }

    /**
     * Reads the gateway's server-sent events: a "start" event names the model, each "delta" event
     * carries the next piece of the reply, "[DONE]" ends it.
     */
    private suspend fun streamGateway(base: String, token: String, body: JSONObject, onEvent: (JSONObject) -> Unit) {
        // The flow reads lines on IO through flowOn, while collect runs in the caller's context,
        // so onEvent may touch UI state.
        flow {
            val builder = request("/api/ai/gateway/stream", token, base).post(body.toString().toRequestBody(jsonType))
            // use closes the response when reading stops: on [DONE], at the end of the body, or
            // when the collector throws.
            http.newCall(builder.build()).execute().checked().use { response ->
                val source = requireNotNull(response.body).source()
                while (true) {
                    // A null line means the body has ended, which finishes the stream even without
                    // [DONE].
                    val line = source.readUtf8Line() ?: break
                    // Skips blank separator lines and other SSE fields such as "event:" lines.
                    if (!line.startsWith("data:")) continue
                    // For example, a line data: {"delta":"Hi"} yields the object {"delta":"Hi"}.
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    // A data payload that is not JSON makes JSONObject throw, and the flow fails
                    // with that exception.
                    emit(JSONObject(data))
                }
            }
        }.flowOn(Dispatchers.IO).collect { event ->
            if (event.has("error")) throw ApiException(502, event.getString("error"))
            // Reached only for events with no "error" key. An error event throws ApiException with
            // code 502 and its text, which cancels the reading flow.
            onEvent(event)
        }
    }

    /**
     * Passes on only each non-empty piece; events without a delta, such as the model-naming start
     * event, are dropped.
     */
    suspend fun streamProChat(
        token: String,
        messages: List<ChatMessageItem>,
        fileContext: String?,
        model: String?,
        onDelta: (String) -> Unit,
    ) {
        streamGateway(baseUrl, token, chatBody(messages, fileContext, model)) { event ->
            event.optString("delta").takeIf { it.isNotEmpty() }?.let(onDelta)
        }
    }

    /**
     * The baseUrl parameter shadows the property.
     */
    suspend fun chatAiGatewayStream(
        baseUrl: String?,
        token: String,
        messages: List<ChatMessageItem>,
        activeFile: String?,
        model: String?,
        onStart: (String) -> Unit,
        onDelta: (String, String) -> Unit,
    ): AiGatewayAnswer {
        // Collects the whole reply across delta events.
        val full = StringBuilder()
        // Starts as the requested model, or "" when none was given, and is replaced by every event
        // that names a model.
        var usedModel = model.orEmpty()
        // A null or blank override falls back to the client's own base.
        val base = baseUrl?.takeIf { it.isNotBlank() } ?: this.baseUrl
        streamGateway(base, token, chatBody(messages, activeFile, model)) { event ->
            if (event.has("model")) {
                usedModel = event.getString("model")
                // onStart runs each time an event names a model, not only once.
                onStart(usedModel)
            }
            event.optString("delta").takeIf { it.isNotEmpty() }?.let {
                full.append(it)
                // onDelta receives the whole reply so far, not the piece: pieces "Hel" then "lo"
                // give "Hel", then "Hello".
                onDelta(full.toString(), usedModel)
            }
        }
        // Reached only when the stream ends normally; an error event or a failed request throws
        // instead.
        return AiGatewayAnswer(message = full.toString(), model = usedModel)
    }

    /**
     * Sent without a token.
     */
    suspend fun startTelegramLogin(): TelegramStartInfo {
        val o = JSONObject(send("POST", "/api/auth/telegram/start", null))
        return TelegramStartInfo(sessionId = o.getString("session_id"), deepLink = o.getString("deep_link"))
    }

    /**
     * The session id is placed into the path exactly as given.
     */
    suspend fun pollTelegramLogin(sessionId: String): TelegramPollInfo {
        val o = JSONObject(get("/api/auth/telegram/poll/$sessionId", null))
        // A null or absent suggested_username gives null.
        return TelegramPollInfo(
            status = o.getString("status"),
            suggestedUsername = if (o.isNull("suggested_username")) null else o.optString("suggested_username"),
        )
    }

    suspend fun completeTelegramLogin(sessionId: String, username: String?): AuthSession {
        // The username key is added only when a username is given.
        val body = JSONObject().put("session_id", sessionId).apply { if (username != null) put("username", username) }
        val o = JSONObject(send("POST", "/api/auth/telegram/complete", null, body))
        // The reply's "phone" key fills phoneNumber; all four keys must be present.
        return AuthSession(
            token = o.getString("token"),
            userId = o.getInt("user_id"),
            username = o.getString("username"),
            phoneNumber = o.getString("phone"),
        )
    }

    /**
     * Each entry's urls must be an array of strings; an absent or empty username or credential
     * becomes null.
     */
    suspend fun getIceServers(token: String): List<IceServerConfig> =
        JSONArray(get("/api/calls/ice-servers", token)).objects().map { o ->
            val urls = o.getJSONArray("urls")
            IceServerConfig(
                urls = (0 until urls.length()).map { urls.getString(it) },
                username = o.optString("username").takeIf { it.isNotEmpty() },
                credential = o.optString("credential").takeIf { it.isNotEmpty() },
            )
        }

    /**
     * The call room's signalling socket: ws(s) on the server's host, the token as a query value.
     */
    fun buildCallSocketUrl(roomId: String, token: String): String =
        url("/ws/call").toHttpUrl().newBuilder()
            .addPathSegment(roomId)
            .addQueryParameter("token", token)
            .build().toString()
            .replaceFirst("http", "ws")

    /**
     * Shared by listing and adding contacts; "phone" fills phoneNumber.
     */
    private fun contactOf(o: JSONObject) = ContactItem(
        id = o.getInt("id"),
        username = o.getString("username"),
        displayName = o.getString("display_name"),
        phoneNumber = o.getString("phone"),
    )

    suspend fun listContacts(token: String): List<ContactItem> =
        JSONArray(get("/api/contacts", token)).objects().map(::contactOf)

    suspend fun addContact(token: String, username: String, displayName: String): ContactItem =
        contactOf(JSONObject(send("POST", "/api/contacts", token, JSONObject().put("username", username).put("display_name", displayName))))

    /**
     * Shared by listing and sending; "from" and "to" fill the usernames, and created_at is read as
     * a Long.
     */
    private fun messageOf(o: JSONObject) = DirectMessage(
        id = o.getInt("id"),
        fromUsername = o.getString("from"),
        toUsername = o.getString("to"),
        text = o.getString("text"),
        createdAt = o.getLong("created_at"),
    )

    suspend fun listMessages(token: String, withUsername: String): List<DirectMessage> {
        // HttpUrl encodes withUsername as a query value, so a space or '&' in a name stays inside
        // that value.
        val messagesUrl = url("/api/messages").toHttpUrl().newBuilder().addQueryParameter("with", withUsername).build()
        // Calls call() directly because get() accepts only a path; the bearer header is set here
        // by hand.
        return JSONArray(call(Request.Builder().url(messagesUrl).header("Authorization", "Bearer $token"))).objects().map(::messageOf)
    }

    suspend fun sendMessage(token: String, toUsername: String, text: String): DirectMessage =
        messageOf(JSONObject(send("POST", "/api/messages", token, JSONObject().put("to", toUsername).put("text", text))))

    suspend fun getBriefing(token: String): String =
        JSONObject(get("/api/briefing", token)).getString("briefing")

    /**
     * Builds the plans page address without any token.
     */
    fun planPageUrl(): String = url("/plans")

    // The agent chat's calls carry no token of their own; they sign with the one set here.
    var agentToken: String? = null

    /** The agent chat's new thread: that screen reads the server's id as threadId or dbThreadId. */
    data class AgentThread(val threadId: Int?, val dbThreadId: Int)

    /**
     * Creates a server thread with an empty model and uses the server's id for both fields.
     */
    suspend fun createAgentThread(titleHint: String): AgentThread =
        createAiThread(agentToken.orEmpty(), titleHint, "").let { AgentThread(threadId = it.id, dbThreadId = it.id) }

    /**
     * The agent chat's turn in a server thread: the prompt joins the thread, the thread as the
     * server holds it goes to the gateway, each piece of the reply comes as a success, and the
     * finished reply joins the thread. A failure comes as the last item.
     */
    fun streamAgentMessage(threadId: Int, content: String): Flow<Result<ChatMessageItem>> = channelFlow {
        // Read once each time the flow is collected; an unset token becomes an empty string.
        val token = agentToken.orEmpty()
        // The steps run in order: store the prompt, reread the thread so it contains that prompt,
        // stream the reply, then store the whole reply.
        runCatching {
            appendAiThreadMessage(token, threadId, "user", content)
            val reply = StringBuilder()
            streamProChat(token, getAiThreadMessages(token, threadId), null, null) { delta ->
                reply.append(delta)
                // Each item holds only the new piece, not the reply so far. buffer(UNLIMITED)
                // fuses into this channel, so trySend does not fail for lack of room.
                trySend(Result.success(ChatMessageItem(role = "assistant", content = delta)))
            }
            // Runs only if streaming finished; any earlier failure skips it, so a partial reply is
            // not stored.
            appendAiThreadMessage(token, threadId, "assistant", reply.toString())
        }.onFailure { send(Result.failure(it)) }
    }.buffer(Channel.UNLIMITED)
}

/**
 * A fixed, ordered list of six model options.
 */
val XoneMobileModels: List<LlmModelOption> = listOf(
    LlmModelOption("xone-pro-default", "XMANDE Default"),
    LlmModelOption("deepseek-chat", "DeepSeek Chat"),
    LlmModelOption("gemini-2.5-flash", "Gemini 2.5 Flash"),
    LlmModelOption("gemini-2.5-pro", "Gemini 2.5 Pro"),
    LlmModelOption("gpt-4.1", "GPT-4.1"),
    LlmModelOption("claude-sonnet-4-20250514", "Claude Sonnet")
)
