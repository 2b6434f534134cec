/*
 * Drives the office features from the chat. It opens picked text, image and PDF files, uses the
 * whiteboard and its note, and presents them full screen, on a second display, in a browser page,
 * on a cast device and in a meeting. The rule chain starts the server, then RecordingProxy, which
 * points xone.server.url at itself and logs every request body, and the activity last. Picked
 * documents come from the Docs provider registered before each test: pickFile fills its shared
 * map, answers the picker intent with the document's URI and waits for the name to show. PDF
 * rendering goes through the ShadowPdfRenderer shadows named in Config.
 */
package com.pelvera.mobile

import android.app.Activity
import android.app.Presentation
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.Display
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.stubs.cast.StandInChromecast
import com.pelvera.stubs.pdf.ShadowPdfRenderer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class OfficeTest {
    private val server = XoneServerRule()
    private val proxy = RecordingProxy(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(proxy).around(compose)

    @Before
    fun registerDocs() {
        // Registers the provider under AUTHORITY, so the content URIs built in pickFile resolve to
        // Docs.
        Robolectric.setupContentProvider(Docs::class.java, AUTHORITY)
    }

    /**
     * A resource string from the running activity, with its format arguments filled in.
     */
    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Matches by text or by description in the unmerged tree, so icons and nested labels can be
     * clicked by name, then waits for the UI to settle.
     */
    private fun click(text: String) = compose.onNode(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
        .performClick().also { compose.waitForIdle() }

    /**
     * A substring match on the field's text, which in the merged tree includes its label or hint.
     */
    private fun typeInto(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)

    private fun sendChat(prompt: String) {
        compose.onNode(hasSetTextAction() and hasText("ketik di sini")).performTextInput(prompt)
        click("Kirim")
    }

    /**
     * Picks a file as the user does: "buka file" in chat (or, with attach, the chat's attach menu)
     * opens the picker, which returns a document.
     */
    private fun pickFile(name: String, mime: String, bytes: ByteArray, attach: Boolean = false) {
        // The map is static and never cleared, so files from earlier tests stay in it, and reusing
        // a name overwrites the entry.
        Docs.files[name] = mime to bytes
        val uri = Uri.parse("content://$AUTHORITY/$name")
        // Robolectric's resolver serves content streams only when registered; the provider gives the rest.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        if (attach) {
            click("Lampirkan")
            click("Dokumen / file teks")
        } else {
            sendChat("buka file")
        }
        val activity = shadowOf(compose.activity)
        // The picker is recorded and not shown, and its intent is taken here.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the picker as a successful pick carrying the document URI.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The name appearing shows that the app accepted and opened the file.
        compose.waitForText(name)
    }

    private fun openWhiteboard() {
        sendChat("buka office")
        // The whiteboard hint marks the office view as ready.
        compose.waitForText(str(R.string.office_whiteboard_hint))
    }

    @Test
    fun textFileShowsItsTextAndPropertiesAndAskingSendsItToTheSplitChat() {
        val text = "Anggaran Q3: 120 juta\nRapat Kamis"
        pickFile("anggaran.txt", "text/plain", text.toByteArray(), attach = true)
        compose.waitForText(text)

        click(str(R.string.office_properties))
        compose.waitForText("${str(R.string.office_prop_name)}: anggaran.txt")
        // The provider reports bytes.size; the text is plain ASCII, so its 33 characters are also
        // 33 bytes and text.length formats to the same size string.
        compose.waitForText("${str(R.string.office_prop_size)}: ${Formatter.formatFileSize(compose.activity, text.length.toLong())}")
        compose.waitForText("${str(R.string.office_prop_type)}: text/plain")
        click(str(R.string.close))

        typeInto(str(R.string.office_ask_hint), "Berapa anggarannya?")
        click(str(R.string.office_ask_send))
        // The chat opens in a split beside the file, prefilled with the question.
        compose.waitForText(str(R.string.chat_split_header))
        // A field prefilled with the question shows that the split chat took the question over
        // before anything was sent.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasSetTextAction() and hasText("Berapa anggarannya?")).fetchSemanticsNodes().isNotEmpty()
        }
        // The chat page stays composed beside the tab with the same prompt; its button is off screen.
        compose.onAllNodes(hasContentDescription("Kirim"))
            .filterToOne(SemanticsMatcher("on screen") { it.boundsInRoot.width > 0f }).performClick()
        compose.waitForText("Berdasarkan berkas", substring = true)
        // The recorded request bodies show that the question went out together with the file's
        // text.
        assertTrue(proxy.bodies.any { it.contains("Berapa anggarannya?") && it.contains("Anggaran Q3: 120 juta") })
    }

    @Test
    fun imageShows() {
        // The bytes are arbitrary; the test only needs an image node to appear for the picked
        // name.
        pickFile("foto.png", "image/png", ByteArray(64) { it.toByte() })
        // The image itself, not the tab strip's icon of the same name.
        val inTab = hasAnyAncestor(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        compose.waitUntil(10_000) {
            // The unmerged tree lets the image's own description match even when it is nested.
            compose.onAllNodes(hasContentDescription("foto.png") and !inTab, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun pdfShowsItsFirstPageAndABrokenOneTheError() {
        pickFile("rusak.pdf", "application/pdf", "%PDF-1.4 rusak".toByteArray())
        // A file that only begins with the PDF header fails to render and shows the error.
        compose.waitForText(str(R.string.office_pdf_error))
        // Returns to the chat so that the next pick can be started from there.
        click("Chat")
        pickFile("laporan.pdf", "application/pdf", TEXT_PDF.toByteArray())
        compose.waitUntil(10_000) {
            // office_pdf_page formatted with 1 describes the first page's image.
            compose.onAllNodes(hasContentDescription(str(R.string.office_pdf_page, 1))).fetchSemanticsNodes().isNotEmpty()
        }
        // The error from the broken file is gone once the valid one is shown.
        assertFalse(compose.hasNode(str(R.string.office_pdf_error)))
    }

    @Test
    fun whiteboardTakesTextAndClearEmptiesIt() {
        openWhiteboard()
        typeInto(str(R.string.office_whiteboard_hint), "Ide: peluncuran Mei")
        compose.waitForText("Ide: peluncuran Mei")
        click(str(R.string.office_clear))
        // The typed text must disappear from the board.
        compose.waitUntil(5_000) { !compose.hasNode("Ide: peluncuran Mei") }
    }

    @Test
    fun fullScreenShowsTheNoteAndStopEndsItKeepingTheNote() {
        openWhiteboard()
        typeInto(str(R.string.office_note_hint), "Catatan slide satu")
        click(str(R.string.office_present_fullscreen))
        compose.waitForText(str(R.string.office_stop_presenting))
        // The note is shown in the full-screen view.
        compose.onNodeWithText("Catatan slide satu").assertExists()
        click(str(R.string.office_stop_presenting))
        compose.waitForText(str(R.string.office_note_hint))
        // After stopping, the note is still in its input field.
        compose.onNode(hasSetTextAction() and hasText("Catatan slide satu")).assertExists()
    }

    @Test
    fun miracastNeedsADisplayThenPresentsOnIt() {
        openWhiteboard()
        click(str(R.string.office_present_miracast))
        // Without a display able to take presentations, the app reports that none is available.
        compose.waitForText(str(R.string.office_no_presentation_display))

        // A Wi-Fi (Miracast) display that takes presentations.
        val id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_WIFI)
        val displays = compose.activity.getSystemService(DisplayManager::class.java)!!
        // This flag marks the display as able to host a Presentation.
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        // Lets pending work settle before presenting again.
        compose.waitForIdle()
        typeInto(str(R.string.office_note_hint), "Di layar kedua")
        click(str(R.string.office_present_miracast))
        // Robolectric keeps the last dialog shown, and it must be a Presentation on the added
        // display.
        val shown = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(shown.isShowing)
        assertEquals(id, shown.display.displayId)
        compose.waitForText(str(R.string.office_presenting_on, shown.display.name))

        // The presentation follows its display: gone with it.
        ShadowDisplayManager.removeDisplay(id)
        // Removing the display must dismiss the presentation.
        compose.waitUntil(5_000) { !shown.isShowing }
    }

    @Test
    fun chromeOpensALocalPageWithTheTitleAndNote() {
        openWhiteboard()
        // The angle brackets check that the page escapes the note as HTML.
        typeInto(str(R.string.office_note_hint), "Untuk peserta <rapat>")
        click(str(R.string.office_present_chrome))
        val app = shadowOf(compose.activity)
        val started = mutableListOf<Intent>()
        compose.waitUntil(10_000) {
            // Drains every started intent into the list on each poll, so intents found in earlier
            // polls are not lost.
            generateSequence { app.nextStartedActivity }.toCollection(started)
            started.any { it.action == Intent.ACTION_VIEW }
        }
        val url = started.first { it.action == Intent.ACTION_VIEW }.dataString!!
        // The page is served from loopback on some port.
        assertTrue(url, url.startsWith("http://127.0.0.1:"))
        // Fetching the page directly shows it is live and contains the whiteboard title and the
        // escaped note.
        val page = URL(url).readText()
        assertTrue(page.contains(str(R.string.office_whiteboard)))
        assertTrue(page.contains("Untuk peserta &lt;rapat&gt;"))
    }

    @Test
    fun chromecastListsTheRouteCastsTheSlideAndStops() {
        openWhiteboard()
        typeInto(str(R.string.office_note_hint), "Slide untuk TV")
        click(str(R.string.office_present_chromecast))
        compose.waitForText(str(R.string.cast_dialog_title))
        // The dialog lists the device under its friendly name.
        compose.waitForText(StandInChromecast.FRIENDLY_NAME)
        click(StandInChromecast.FRIENDLY_NAME)
        compose.waitForText(str(R.string.cast_connected_to, StandInChromecast.FRIENDLY_NAME))
        compose.waitUntil(10_000) { StandInChromecast.shownMedia != null }
        // The device shows exactly the slide the out-view serves.
        val served = URL("http://127.0.0.1:${URL(StandInChromecast.loadedUrl).port}/slide.jpg").readBytes()
        // The served slide must be non-empty and equal byte for byte to what the device received.
        assertTrue(served.isNotEmpty() && served.contentEquals(StandInChromecast.shownMedia))

        click(str(R.string.cast_stop))
        compose.waitForText(str(R.string.cast_stopped))
        // Stopping disconnects and clears what the device shows.
        assertFalse(StandInChromecast.connected)
        assertNull(StandInChromecast.shownMedia)
    }

    @Test
    fun presentingInAMeetingOpensTheMeetingTab() {
        openWhiteboard()
        click(str(R.string.office_present_comms))
        // The new-meeting text shows that the meeting tab opened.
        compose.waitForText(str(R.string.comms_new_meeting))
    }

    /** Serves picked documents: name and size for the picker's query, the bytes when opened. */
    class Docs : ContentProvider() {
        /**
         * Shared across instances and tests and keyed by file name, each entry holding the MIME
         * type and the bytes.
         */
        companion object {
            val files = mutableMapOf<String, Pair<String, ByteArray>>()
        }

        override fun onCreate() = true
        /**
         * An unknown name gives a null type.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                // An unknown name leaves the cursor empty; a known one gives a single row with the
                // name and the byte size as a Long.
                files[uri.lastPathSegment]?.let { addRow(arrayOf<Any?>(uri.lastPathSegment, it.second.size.toLong())) }
            }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Copies the bytes to a new temp file on each open and hands out a read-only
            // descriptor; getValue throws for a name missing from the map.
            val file = File.createTempFile("doc", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        /**
         * No writes are supported: nothing is inserted, deleted or updated.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Sits between the app and the stand-in server and keeps each request body, to see what the chat sent. */
    class RecordingProxy(private val target: XoneServerRule) : ExternalResource() {
        /**
         * Appended from the web server's threads while the test reads it, hence the copy-on-write
         * list.
         */
        val bodies = CopyOnWriteArrayList<String>()
        private val web = MockWebServer()
        private val http = OkHttpClient()

        override fun before() {
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // A body can be read only once, so it is kept for both the log and the
                    // forward; GET requests log an empty string.
                    val body = request.body.readUtf8().also { bodies += it }
                    // OkHttp does not allow a body on GET, so GET is forwarded without one.
                    val forward = Request.Builder().url(target.url + request.path)
                        .method(request.method!!, if (request.method == "GET") null else body.toRequestBody())
                    // Only these two headers reach the server, and the rest are dropped.
                    request.headers.forEach { (k, v) -> if (k in listOf("Authorization", "Content-Type")) forward.header(k, v) }
                    // The status, body and Content-Type come back, with text/plain when the server
                    // sends no type.
                    return http.newCall(forward.build()).execute().use { r ->
                        MockResponse().setResponseCode(r.code).setHeader("Content-Type", r.header("Content-Type") ?: "text/plain")
                            .setBody(r.body!!.string())
                    }
                }
            }
            // Binds to loopback on any free port.
            web.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
            // Set before the activity starts, since the chain runs the proxy ahead of compose.
            System.setProperty("xone.server.url", web.url("/").toString().trimEnd('/'))
        }

        override fun after() = web.shutdown()
    }

    companion object {
        /**
         * Must match the authority in the content URIs that pickFile builds.
         */
        const val AUTHORITY = "com.pelvera.mobile.test.docs"

        // One A4-ish page with a line of text.
        val TEXT_PDF = """
            %PDF-1.4
            1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
            2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj
            3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R
              /Resources << /Font << /F1 5 0 R >> >> >> endobj
            4 0 obj << /Length 41 >> stream
            BT /F1 24 Tf 72 760 Td (Laporan Q3) Tj ET
            endstream endobj
            5 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj
            trailer << /Root 1 0 R >>
            %%EOF
        """.trimIndent()
    }
}
