/*
 * Exercises the chat screen inside MainActivity under Robolectric. It types and sends prompts,
 * waits for the streamed reply, then checks the reply's effects on the server, the drawer, other
 * tabs, the clipboard and text-to-speech. The rule chain starts the server rule, then saves a
 * model choice in its preferences, then launches the activity, so the app starts with that model.
 * Screens the app starts for a result (pickers, camera, speech recognition) are caught by the
 * activity's Robolectric shadow. answer checks each one's action and replies with a prepared
 * Intent. Tests that act on a reply first wait for the Voice mode button to show again.
 */
package com.pelvera.mobile

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(AndroidJUnit4::class)
class ChatTest {
    private val server = XoneServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The model choice is saved before the app starts, as the drawer's model menu saves it.
    private val model = object : ExternalResource() {
        override fun before() {
            // commit writes synchronously, so the value is stored before the compose rule launches
            // the activity.
            server.prefs.edit().putString("selected_model", "gpt-4.1").commit()
        }
    }

    /**
     * Order matters: server first, then the saved model, then the activity that reads it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(model).around(compose)

    private val activity get() = compose.activity
    private val shadow get() = shadowOf(activity)

    /**
     * The empty field is found through its placeholder child, which appears only in the unmerged
     * tree. Once text is typed the placeholder is gone, so tests then match the field by its text.
     */
    private fun field() = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("ketik di sini")), useUnmergedTree = true)

    private fun send(prompt: String) {
        field().performTextInput(prompt)
        compose.onNodeWithContentDescription("Kirim").performClick()
    }

    private fun replyTo(prompt: String) = "Jawaban untuk \"$prompt\""

    private fun count(d: String, substring: Boolean = false) =
        compose.onAllNodes(hasContentDescription(d, substring = substring)).fetchSemanticsNodes().size

    private fun hasDescription(d: String, substring: Boolean = false) = count(d, substring) > 0

    /**
     * Polls for up to ten seconds until some node carries the description.
     */
    private fun waitForDescription(d: String, substring: Boolean = false) = compose.waitUntil(10_000) { hasDescription(d, substring) }

    /** Runs action and waits for one more node described as tab (a new tab in the strip). */
    private fun opensTab(tab: String, substring: Boolean = false, action: () -> Unit) {
        // Counting before the action means a node that already carries the description, such as an
        // existing strip entry, cannot satisfy the wait.
        val before = count(tab, substring)
        action()
        compose.waitUntil(10_000) { count(tab, substring) > before }
    }

    private fun menu(button: String, item: String) {
        compose.onNodeWithContentDescription(button).performClick()
        // The item is looked up by text only after the button has opened its menu.
        compose.onNodeWithText(item).performClick()
    }

    private fun backToChat() = compose.onNodeWithContentDescription("Chat").performClick()

    /** A file in the app's cache, offered through its FileProvider as a picker would offer it. */
    private fun cacheFile(name: String, write: (File) -> Unit): Uri {
        // The file is written first and then turned into a content uri under the app's provider
        // authority, so the app reads it the way it reads a picked file.
        val file = File(activity.cacheDir, name).also(write)
        return FileProvider.getUriForFile(activity, "com.pelvera.mobile.fileprovider", file)
    }

    private fun png(file: File) = file.outputStream().use {
        // A blank 8 by 8 bitmap written as PNG is enough to be a real image file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    private fun answer(action: String, data: Intent?) {
        // Takes and removes the next activity started for a result, so successive calls handle
        // launches in order. The action check fails the test if the app launched something else.
        val started = shadow.nextStartedActivityForResult.intent
        assertEquals(action, started.action)
        // Delivers RESULT_OK with the given data back to the activity, as the system would after
        // the other screen finishes.
        shadow.receiveResult(started, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    /**
     * Builds the intent a recogniser returns, with the heard text as its only result.
     */
    private fun speech(text: String) = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))

    /**
     * Takes the TextToSpeech the app created most recently and calls its init listener with
     * SUCCESS, so the app treats the engine as ready before it speaks.
     */
    private fun ttsReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        it.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test
    fun promptGetsStreamedReplyKeptOnServerAndInDrawer() {
        send("Apa kabar hari ini?")
        compose.waitForText(replyTo("Apa kabar hari ini?"), substring = true)
        // Waiting here lets the send finish before the server's copy is read.
        waitForDescription("Voice mode")
        val token = server.session!!.token
        // A separate client with the same token reads the stored thread. single() fails unless
        // exactly one thread exists.
        val kept = runBlocking {
            val client = XoneApiClient(server.url)
            client.getAiThreadMessages(token, client.listAiThreads(token).single().id)
        }
        assertEquals(listOf("user", "assistant"), kept.map { it.role })
        assertEquals("Apa kabar hari ini?", kept[0].content)
        assertTrue(kept[1].content.contains(replyTo("Apa kabar hari ini?")))
        // After a restart the drawer lists the thread from the server.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitForText("Apa kabar hari ini?")
    }

    @Test
    fun emptyPromptCannotBeSent() {
        field().performTextInput("   ")
        // Only the voice-mode button stands where the send button would.
        compose.onNodeWithContentDescription("Voice mode").assertExists()
        // A blank prompt shows no send button at all, not just a disabled one.
        assertTrue(!hasDescription("Kirim"))
        // The field now holds three spaces and is matched by them; a non-blank character brings
        // the send button back.
        compose.onNode(hasSetTextAction() and hasText("   ")).performTextInput("x")
        compose.onNodeWithContentDescription("Kirim").assertIsEnabled()
    }

    @Test
    fun serverDownShowsErrorAndComposerWorksAgain() {
        // Stopping the rule's server makes the request fail to connect.
        server.server.shutdown()
        send("Halo")
        compose.waitForText("Failed to connect", substring = true)
        waitForDescription("Voice mode")
        field().performTextInput("Lagi")
        compose.onNode(hasContentDescription("Kirim")).assertExists()
    }

    @Test
    fun quickPromptGetsReply() {
        // The quick prompt is read from resources, so the test follows whatever text the chip
        // shows.
        val prompt = activity.getString(R.string.chat_prompt_1)
        compose.onNodeWithText(prompt).performClick()
        compose.waitForText(replyTo(prompt), substring = true)
    }

    @Test
    fun appInCommandsOpenTheirTabs() {
        // Each command, in either language, opens its tab; backToChat returns to the chat tab
        // before the next send.
        opensTab("Office") { send("buka office") }
        backToChat()
        opensTab("Comms") { send("open comms") }
        backToChat()
        opensTab("Briefing") { send("buka briefing") }
        backToChat()
        // This command opens no tab; it launches the system document picker.
        send("buka file")
        compose.waitForIdle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadow.nextStartedActivityForResult.intent.action)
    }

    @Test
    fun cameraAsksPermissionThenPhotoOpensInOffice() {
        menu("Lampirkan", "Kamera")
        // Robolectric records the permission request instead of showing a dialog.
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // No result arrives on its own, so the test grants the permission and calls
        // onRequestPermissionsResult with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitForIdle()
        // peek leaves the capture intent queued, so answer below can still take it and check its
        // action.
        val capture = shadow.peekNextStartedActivityForResult().intent
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes the photo into the file behind the uri (the cache root).
        png(File(activity.cacheDir, output.lastPathSegment!!))
        // The new tab's description only contains "cam_", so it is matched as a substring.
        opensTab("cam_", substring = true) { answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent()) }
    }

    @Test
    fun pickedImageAndDocumentOpenInOffice() {
        menu("Lampirkan", "Foto dari galeri")
        // The gallery item uses GET_CONTENT, while the document item below uses OPEN_DOCUMENT.
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(cacheFile("foto.png", ::png)))
        // The tab opened for a picked file is described by that file's name.
        waitForDescription("foto.png")
        backToChat()
        menu("Lampirkan", "Dokumen / file teks")
        answer(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(cacheFile("catatan.txt") { it.writeText("Rapat Senin") }))
        waitForDescription("catatan.txt")
    }

    @Test
    fun dictationPutsTextIntoField() {
        compose.onNodeWithContentDescription("Mic").performClick()
        answer(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech("halo dunia"))
        // The recognised text becomes the field's content, so the field is matched by it.
        compose.onNode(hasSetTextAction() and hasText("halo dunia")).assertExists()
    }

    @Test
    fun voiceModeShowsAndSpeaksReply() {
        val tts = ttsReady()
        compose.onNodeWithContentDescription("Voice mode").performClick()
        compose.onNodeWithText("Mulai bicara").performClick()
        answer(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech("apa itu AI"))
        compose.waitForText(replyTo("apa itu AI"), substring = true)
        // Speech follows the reply, so the spoken text is polled rather than read once.
        compose.waitUntil(10_000) { tts.lastSpokenText?.contains(replyTo("apa itu AI")) == true }
    }

    @Test
    fun copyPutsReplyOnClipboard() {
        send("Salin ini")
        compose.waitForText(replyTo("Salin ini"), substring = true)
        waitForDescription("Voice mode")
        // The reply's buttons can sit below the visible area, so the node is scrolled into view
        // before the click.
        compose.onNodeWithContentDescription("Salin").performScrollTo().performClick()
        // Reads the first clip item from the system clipboard.
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains(replyTo("Salin ini")))
    }

    @Test
    fun readAloudSpeaksReply() {
        val tts = ttsReady()
        send("Baca ini")
        compose.waitForText(replyTo("Baca ini"), substring = true)
        waitForDescription("Voice mode")
        compose.onNodeWithContentDescription(activity.getString(R.string.chat_read_aloud)).performScrollTo().performClick()
        // Read aloud speaks at once, so the last spoken text is checked without waiting.
        assertTrue(tts.lastSpokenText.contains(replyTo("Baca ini")))
    }

    @Test
    fun requestCarriesChosenModelAndOfficeContent() {
        menu("Lampirkan", "Dokumen / file teks")
        // The document's text becomes content the chat request carries along with the prompt.
        answer(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(cacheFile("rapat.txt") { it.writeText("Rapat Senin jam 9") }))
        waitForDescription("rapat.txt")
        backToChat()
        send("Ringkas")
        // The bracketed prefix is the model saved by the model rule before launch, so the request
        // carried it.
        compose.waitForText("[gpt-4.1] " + replyTo("Ringkas"), substring = true)
        // The stand-in model quotes the file's own first line from the context it got.
        compose.waitForText("karakter): \"Rapat Senin jam 9\"", substring = true)
    }
}
