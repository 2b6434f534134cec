/*
 * Tests the chat rules directly, without the UI. detectAppInCommand is checked against command
 * phrases. sendPrompt runs with plain Compose state holders, so the message list, attachment,
 * streaming flag and error can be read back after each call. send wraps the call in runBlocking
 * and passes that scope in, so every assertion sees the finished request. The last test points the
 * client at its own OkHttp MockWebServer whose stream ends in an error event.
 */
package com.pelvera.mobile

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread
import com.pelvera.mobile.ui.detectAppInCommand
import com.pelvera.mobile.ui.sendPrompt
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetAddress

@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    @get:Rule
    val server = XoneServerRule()

    /**
     * These holders live for one test and are shared by all its send calls, so messages
     * accumulate: the second prompt's user entry lands at index 2.
     */
    private val messages = mutableStateListOf<ChatMessageItem>()
    private val attached = mutableStateOf<String?>(null)
    private val streaming = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)

    /**
     * Only the client, session and raw text vary between calls. The model id passed here is the
     * bracketed prefix the reply is expected to start with.
     */
    private fun send(api: XoneApiClient, session: AuthSession, raw: String) = runBlocking {
        sendPrompt(
            messages, {}, this, attached, streaming, mutableStateOf(""), error, {},
            ChatThread("t", "", emptyList()), mutableStateOf(null), {}, api, session, "xone-pro-default", null, raw,
        )
    }

    @Test
    fun appInCommandsAreFoundAnywhereAndTheFirstKindWins() {
        assertEquals("office", detectAppInCommand("Tolong BUKA Office sekarang"))
        // Two command kinds appear in this phrase, and office, the first kind, is the expected
        // result.
        assertEquals("office", detectAppInCommand("gambar di whiteboard lalu buka file"))
        assertEquals("explorer", detectAppInCommand("pilih file laporan"))
        assertEquals("briefing", detectAppInCommand("open briefing"))
        assertEquals("comms", detectAppInCommand("buka comms"))
        // A command verb without a known app word gives null.
        assertNull(detectAppInCommand("buka pintu"))
    }

    @Test
    fun promptWithAttachmentNamesItAndIsWhatTheModelGets() {
        val api = XoneApiClient(server.url)
        attached.value = "a.pdf"
        // The raw text is trimmed and the attached name is put in brackets on its own line above
        // it. The reply quotes that same combined text, showing it is what the model received.
        send(api, server.session!!, "  ringkas  ")
        assertEquals("[a.pdf]\nringkas", messages[0].content)
        assertEquals(true, messages[1].content.startsWith("[xone-pro-default] Jawaban untuk \"[a.pdf]\nringkas\""))
        // Sending consumes the attachment, so it is null afterwards.
        assertNull(attached.value)
        attached.value = "b.png"
        // With empty text the user message is only a placeholder naming the attachment.
        send(api, server.session!!, "")
        assertEquals("[Lampiran: b.png]", messages[2].content)
    }

    @Test
    fun failedStreamKeepsPartialReplyAndShowsError() {
        // A gateway that breaks off after two pieces; thread calls fail, which only skips the
        // server copy.
        val broken = MockWebServer()
        broken.dispatcher = object : Dispatcher() {
            // Only the stream path answers. It sends two delta events and then an error event;
            // every other path gets a 500.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/api/ai/gateway/stream") {
                MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                    "data: {\"delta\":\"Sebagian\"}\n\ndata: {\"delta\":\" jawaban\"}\n\ndata: {\"error\":\"putus\"}\n\n",
                )
            } else {
                MockResponse().setResponseCode(500)
            }
        }
        // Port 0 lets the system choose a free port on the loopback address.
        broken.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            send(XoneApiClient(broken.url("/").toString()), server.session!!, "halo")
            // The two deltas are joined into the assistant message, which stays in the list
            // although the stream failed.
            assertEquals(listOf("halo", "Sebagian jawaban"), messages.map { it.content })
            assertEquals("putus", error.value)
            // The streaming flag is cleared even when the stream ends in an error.
            assertFalse(streaming.value)
        } finally {
            broken.shutdown()
        }
    }
}
