/*
 * Drives the app as alice from the drawer's Briefing entry. It checks that the briefing counts her
 * AI threads, then sends one chat prompt so the server gains a thread. It then refreshes the
 * briefing to see the count rise, and resets the session. The server rule is the outer rule, so it
 * is running before the compose rule launches MainActivity.
 */
package com.pelvera.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BriefingTest {
    private val server = XoneServerRule("alice")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** The on-screen node described as d (the drawer's, when closed, lies off to the left). */
    private fun onScreen(d: String) = compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes()
        .first { it.boundsInRoot.left >= 0 }.id.let { id -> compose.onNode(SemanticsMatcher(d) { it.id == id }) }

    @Test
    fun briefingNamesUserDataRefreshesReturnsAndResets() {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitForIdle()
        onScreen("Briefing").performClick()
        // The briefing text arrives after the click, so the test waits for it instead of asserting
        // at once.
        compose.waitForText("Briefing untuk @alice", substring = true)
        // Nothing has been sent yet in this session, so the thread count starts at zero.
        compose.onNodeWithText("0 thread AI", substring = true).assertExists()

        // Back to chat, where a new thread is made on the server.
        compose.onNodeWithText("Back to chat").performClick()
        compose.waitForIdle()
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("ketik di sini")), useUnmergedTree = true)
            .performTextInput("Jadwal rapat minggu ini")
        compose.onNodeWithContentDescription("Kirim").performClick()
        // Seeing the reply means the prompt's thread exists on the server before the briefing is
        // refreshed.
        compose.waitForText("Jawaban untuk", substring = true)

        onScreen("Briefing").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Briefing refreshed")
        // The refreshed count includes the thread created by the prompt above.
        compose.waitForText("1 thread AI", substring = true)

        compose.onNodeWithText("Reset session").performClick()
        compose.waitForText("Sign in with Telegram")
        // Resetting leaves nothing at all in the preferences the rule exposes, not only the
        // session.
        assertTrue(server.prefs.all.isEmpty())
    }
}
