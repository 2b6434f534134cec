/*
 * Exercises the main screen with a saved session for a user who has no threads yet: the bottom bar
 * modes, the drawer, the model menu, the quota ring with its plan dialog, and both sign-out paths.
 * The server rule runs before the activity, so the app starts signed in. bar, send and
 * ringProgress find nodes by role, by placeholder and by progress semantics. The quota test
 * compares the ring with the remaining count read straight from the server.
 */
package com.pelvera.mobile

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainLayoutTest {
    private val server = XoneServerRule("alice")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val token get() = server.session!!.token

    /**
     * The number of nodes carrying description d, which is zero when none are shown.
     */
    private fun count(d: String) = compose.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().size

    private fun openDrawer() {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitForIdle()
    }

    /** Bottom bar item i (0 chat, 1 messages, 2 call, 3 meeting): the lowest row of tab-role items. */
    private fun bar(i: Int): androidx.compose.ui.test.SemanticsNodeInteraction {
        // Nodes with a negative left edge are dropped, so items placed off screen to the left are
        // not counted.
        val tabs = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().filter { it.boundsInRoot.left >= 0 }
        // The lowest row of tabs is the bottom bar: with tab rows at tops 0 and 800, only the row
        // at 800 is kept, ordered left to right and indexed by i.
        val bottom = tabs.maxOf { it.boundsInRoot.top }
        val id = tabs.filter { it.boundsInRoot.top == bottom }.sortedBy { it.boundsInRoot.left }[i].id
        // Finding the node again by its semantics id keeps the interaction tied to that exact
        // item.
        return compose.onNode(SemanticsMatcher("bar item $i") { it.id == id })
    }

    private fun send(prompt: String) {
        // The hint is a child of the input, hence the unmerged tree.
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("ketik di sini")), useUnmergedTree = true)
            .performTextInput(prompt)
        compose.onNodeWithContentDescription("Kirim").performClick()
        // Waits for the reply that quotes the prompt, so the exchange has finished before the
        // caller goes on.
        compose.waitForText("Jawaban untuk \"$prompt\"", substring = true)
    }

    // The ring is its own node inside the quota button described as the plan.
    private fun ringProgress() = compose.onNode(
        SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo) and hasParent(hasContentDescription("Plan")),
    ).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current

    @Test
    fun savedSessionStartsInMainLayoutAndSyncs() {
        compose.onNodeWithContentDescription("Chat").assertExists()
        bar(0).assertIsSelected()
        openDrawer()
        compose.onNodeWithText("New chat").assertExists()
        // A new user has no threads yet; the quota ring shows the status the start fetched.
        compose.waitForText("No chat history yet")
        // ringProgress throws while the ring is not there yet, so runCatching turns that into
        // false and the wait retries; 1f means the full allowance is left.
        compose.waitUntil(10_000) { runCatching { ringProgress() == 1f }.getOrDefault(false) }
    }

    @Test
    fun bottomBarOpensCommsModesAndTabsClose() {
        bar(2).performClick()
        // The count of nodes described Comms shows whether the Comms tab is open.
        compose.waitUntil(10_000) { count("Comms") == 1 }
        bar(2).assertIsSelected()
        // The same Comms tab switches to the meeting mode.
        bar(3).performClick()
        compose.waitForIdle()
        bar(3).assertIsSelected()
        // Still one, so switching modes reused the open tab and added no second one.
        assertEquals(1, count("Comms"))
        compose.onNodeWithContentDescription("Close Tab").performClick()
        compose.waitUntil(10_000) { count("Comms") == 0 }
        bar(0).assertIsSelected()
        // Back closes a Comms tab and returns to Chat.
        bar(1).performClick()
        compose.waitUntil(10_000) { count("Comms") == 1 }
        bar(1).assertIsSelected()
        // The back press goes through the activity's dispatcher on the UI thread, the same route a
        // system back takes.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { count("Comms") == 0 }
        bar(0).assertIsSelected()
    }

    @Test
    fun modelMenuSavesChoiceAndChatSendsIt() {
        openDrawer()
        compose.onNodeWithContentDescription("Model").performClick()
        compose.onNodeWithText("Gemini 2.5 Pro").performClick()
        compose.waitForIdle()
        // The choice is stored under selected_model in the preferences the server rule exposes.
        assertEquals("gemini-2.5-pro", server.prefs.getString("selected_model", null))
        // The menu closed after the pick.
        compose.onNodeWithText("Gemini 2.5 Pro").assertDoesNotExist()
        compose.onNodeWithText("New chat").performClick()
        send("Model apa ini?")
        // The reply carries the chosen model id in brackets, which shows the chat request used the
        // saved choice.
        compose.waitForText("[gemini-2.5-pro] Jawaban", substring = true)
    }

    @Test
    fun quotaRingAndPlanDialogFollowTheServerCount() {
        openDrawer()
        compose.waitUntil(10_000) { runCatching { ringProgress() == 1f }.getOrDefault(false) }
        compose.onNodeWithContentDescription("Plan").performClick()
        compose.onNodeWithText("Free plan").assertExists()
        compose.onNodeWithText("20000 tokens left").assertExists()
        // The plans live on the server's web page; the app only opens it.
        compose.onNodeWithText("View plans on the web").performClick()
        // Robolectric records the started intent without launching anything, so it can be checked
        // here.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${server.url}/plans", view.dataString)
        compose.onNodeWithText("Close").performClick()

        send("Hitung token saya")
        // The remaining count is read from the server after one exchange; it must have dropped
        // below the full 20000.
        val left = runBlocking { XoneApiClient(server.url).getAiStatus(token).tokensRemainingFree!! }
        assertTrue(left < 20_000)
        // The ring shows the share left: for example, 19500 left gives 19500 / 20000 = 0.975.
        compose.waitUntil(10_000) { ringProgress() == left / 20_000f }
        openDrawer()
        compose.onNodeWithContentDescription("Plan").performClick()
        compose.onNodeWithText("$left tokens left").assertExists()
    }

    @Test
    fun accountDialogShowsUserAndSignsOut() {
        openDrawer()
        compose.onNodeWithText("A").performClick()
        compose.onNodeWithText("alice").assertExists()
        compose.onNodeWithText(server.session!!.phoneNumber).assertExists()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in with Telegram")
        // Signing out leaves no stored preference at all.
        assertTrue(server.prefs.all.isEmpty())
    }

    @Test
    fun drawerSignOutClearsPrefsAndRestartStaysSignedOut() {
        openDrawer()
        compose.onNodeWithContentDescription("Sign out").performClick()
        compose.waitForText("Sign in with Telegram")
        assertTrue(server.prefs.all.isEmpty())
        // After a recreate the app still starts at the sign-in screen and shows no menu button.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Sign in with Telegram")
        assertEquals(0, count("Open menu"))
    }
}
