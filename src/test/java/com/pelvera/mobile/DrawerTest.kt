/*
 * Checks the chat drawer against a live test server that starts with two threads: list order,
 * opening and reuse of fetched messages, search, new chat, rename, pin and delete. The rule chain
 * starts the server first. The threads resource then creates both threads over the API, and only
 * after that is MainActivity launched, so the app sees them on its first load. The helpers drive
 * the UI by visible text and content descriptions, while listed() reads the server's own view for
 * comparison. openDrawer waits for TRIP, so every test needs that thread to keep its title.
 */
package com.pelvera.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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

/** Alice has two threads on the server before the app starts: "Resep nasi goreng", then "Rencana liburan". */
@RunWith(AndroidJUnit4::class)
class DrawerTest {
    private val server = XoneServerRule("alice")
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the client is built from the server URL each time it is used and not while the
     * test object is being constructed, before the server rule has run.
     */
    private val api get() = XoneApiClient(server.url)
    /**
     * Read on each use, because the session exists only once the server rule is active; the !!
     * fails at once otherwise.
     */
    private val token get() = server.session!!.token
    /**
     * Filled in by the threads resource so that the first test can later add a message to this
     * thread on the server.
     */
    private var recipeId = 0

    private val threads = object : ExternalResource() {
        override fun before() = runBlocking {
            recipeId = api.createAiThread(token, RECIPE, "xone-pro-default").id
            api.appendAiThreadMessage(token, recipeId, "user", "Bagaimana membuat Sambal?")
            // Puts the trip thread's creation strictly after the recipe thread's, which the
            // newest-first check in the first test depends on.
            Thread.sleep(5)
            val trip = api.createAiThread(token, TRIP, "xone-pro-default").id
            api.appendAiThreadMessage(token, trip, "user", "Ke Bali bulan depan")
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(threads).around(compose)

    private fun openDrawer() {
        compose.onNodeWithContentDescription("Open menu").performClick()
        // Waiting for a known row means the thread list has loaded, not just that the drawer has
        // begun to open.
        compose.waitForText(TRIP)
    }

    private fun row(title: String) = compose.onNodeWithText(title)

    private fun open(title: String) {
        row(title).performClick()
        compose.waitForIdle()
    }

    private fun menu(title: String, item: String) {
        // Limited to the options button inside the row showing title, since every row has its own
        // button with the same description.
        compose.onNode(hasContentDescription("Chat options") and hasAnyAncestor(hasText(title))).performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    /**
     * The placeholder is a child node of the field, so this match needs the unmerged tree.
     */
    private fun search() = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("Search chats")), useUnmergedTree = true)

    /**
     * Titles as the server lists them, used to confirm that a change reached the backend and not
     * only the screen.
     */
    private fun listed() = runBlocking { api.listAiThreads(token).map { it.title } }

    @Test
    fun listsNewestFirstAndOpensThreadFetchingItOnce() {
        openDrawer()
        // A smaller top means higher on screen, so the trip thread, created last, must sit above
        // the recipe thread.
        val top = { t: String -> row(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(TRIP) < top(RECIPE))
        // "Open" in a thread's menu fetches its messages as clicking its row does.
        menu(TRIP, "Open")
        compose.waitForText("Ke Bali bulan depan")
        openDrawer()
        open(RECIPE)
        compose.waitForText("Bagaimana membuat Sambal?")
        // A message added on the server later is not fetched again when the thread is reopened.
        runBlocking { api.appendAiThreadMessage(token, recipeId, "user", "Pesan baru") }
        openDrawer()
        open(TRIP)
        compose.waitForText("Ke Bali bulan depan")
        openDrawer()
        open(RECIPE)
        compose.waitForText("Bagaimana membuat Sambal?")
        // The message appended above is absent, so the second open of the recipe thread used the
        // messages fetched the first time.
        assertTrue(!compose.hasNode("Pesan baru"))
        openDrawer()
        row(RECIPE).assertIsSelected()
        row(TRIP).assertIsNotSelected()
    }

    @Test
    fun searchMatchesTitleOrMessageIgnoringCase() {
        openDrawer()
        search().performTextInput("LIBURAN")
        // An upper-case query still keeps the trip thread, whose title has the word in lower case.
        compose.waitUntil(5_000) { !compose.hasNode(RECIPE) }
        row(TRIP).assertExists()
        // Message text counts once the thread's messages are loaded.
        compose.onNode(hasSetTextAction() and hasText("LIBURAN")).performTextReplacement("")
        // Opening the recipe thread loads its messages, which is what lets the message search
        // below find it.
        open(RECIPE)
        openDrawer()
        // Matches only through the recipe thread's message, whose capital S also shows that case
        // is ignored.
        search().performTextInput("sambal")
        compose.waitUntil(5_000) { !compose.hasNode(TRIP) }
        row(RECIPE).assertExists()
        compose.onNode(hasSetTextAction() and hasText("sambal")).performTextReplacement("tidak ada")
        // A query that matches neither a title nor a loaded message empties the list.
        compose.waitForText("No chats found")
    }

    @Test
    fun newChatStartsEmptyThread() {
        openDrawer()
        open(RECIPE)
        compose.waitForText("Bagaimana membuat Sambal?")
        openDrawer()
        compose.onNodeWithText("New chat").performClick()
        compose.waitForText("Hello! How can I help?")
        assertTrue(!compose.hasNode("Bagaimana membuat Sambal?"))
        openDrawer()
        compose.onNodeWithText("New chat").assertIsSelected()
        row(RECIPE).assertIsNotSelected()
    }

    @Test
    fun renameChangesTitleAndBlankCannotBeSaved() {
        openDrawer()
        menu(RECIPE, "Rename")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextClearance()
        // Spaces alone must count as blank.
        field.performTextInput("   ")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field.performTextReplacement("Kuliner")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Kuliner")
        // The old title is no longer shown anywhere.
        assertTrue(!compose.hasNode(RECIPE))
    }

    @Test
    fun pinAndUnpinToggle() {
        openDrawer()
        menu(TRIP, "Pin")
        menu(TRIP, "Unpin")
        compose.onNode(hasContentDescription("Chat options") and hasAnyAncestor(hasText(TRIP))).performClick()
        // After pin and then unpin, the menu offers Pin again, so the toggle worked in both
        // directions.
        compose.onNodeWithText("Pin").assertExists()
    }

    @Test
    fun deleteRemovesThreadEverywhereAndSelectsAnother() {
        openDrawer()
        // The recipe thread is opened first, so the thread being deleted is the selected one.
        open(RECIPE)
        openDrawer()
        menu(RECIPE, "Delete")
        compose.waitUntil(5_000) { !compose.hasNode(RECIPE) }
        row(TRIP).assertIsSelected()
        // Polls the server until only the trip thread is left there as well.
        compose.waitUntil(5_000) { listed() == listOf(TRIP) }
        // Recreating the activity reloads the list, so the deleted thread must also stay away
        // after a fresh load.
        compose.activityRule.scenario.recreate()
        openDrawer()
        assertEquals(false, compose.hasNode(RECIPE))
    }

    private companion object {
        const val RECIPE = "Resep nasi goreng"
        const val TRIP = "Rencana liburan"
    }
}
