/*
 * Drives MainActivity's Telegram sign-in under Robolectric against a server rule with no one
 * signed in and a two-second login lifetime. Each test presses sign-in through start(), which
 * checks that the app fires a view intent for the login bot link. Each then follows one outcome:
 * approval through TelegramStandIn, which saves the session to prefs and survives a restart;
 * expiry, which leaves prefs empty; or a stopped server, which shows a connect error on every
 * attempt.
 */
package com.pelvera.mobile

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.stubs.telegram.TelegramStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthTest {
    // Nobody is signed in; a pending login lives two seconds.
    private val server = XoneServerRule(signedInAs = null, loginTtlMs = 2_000)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val signIn = "Sign in with Telegram"

    /** Presses sign-in and returns the login link the app opened. */
    private fun start(): String {
        compose.onNodeWithText(signIn).performScrollTo().performClick()
        compose.waitForText("Tap Start in Telegram to approve the login")
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees only what
        // was started since the previous call.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        return view.dataString!!.also { assertTrue(it.startsWith("tg://resolve?domain=xone_login_bot&start=")) }
    }

    @Test
    fun signInThroughTelegramSavesSessionAndOpensMainLayout() {
        compose.onNodeWithText("Your AI workspace on the phone").assertExists()
        // Cancel gives up the first login and offers the start again.
        start()
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.onNodeWithText(signIn).assertExists()

        val link = start()
        compose.onNodeWithText("Open Telegram").performScrollTo().performClick()
        // The Open Telegram button must reopen the exact link of the current login, not start a
        // new one.
        assertEquals(link, shadowOf(compose.activity).nextStartedActivity.dataString)
        // Approves the login as budi with that phone number. The wait below gives the app time to
        // notice the approval and open the main layout.
        TelegramStandIn(server.url).follow(link, "budi", "+628123456")
        compose.waitUntil(10_000) { compose.hasNode("New chat") }
        val prefs = server.prefs
        // The defaults of "" and 0 make a missing value fail these checks.
        assertTrue(prefs.getString("token", "")!!.isNotBlank())
        assertTrue(prefs.getInt("user_id", 0) > 0)
        assertEquals("budi", prefs.getString("username", null))
        assertEquals("+628123456", prefs.getString("phone", null))
        // A second start goes straight to the main layout.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { compose.hasNode("New chat") }
        assertTrue(!compose.hasNode(signIn))
    }

    @Test
    fun unapprovedLoginExpiresAndStartsAgain() {
        start()
        // With a two-second lifetime and no approval, this message must appear while the wait
        // runs.
        compose.waitForText("The login expired. Start again.")
        compose.onNodeWithText(signIn).assertIsEnabled()
        // An expired login writes nothing to prefs.
        assertTrue(server.prefs.all.isEmpty())
    }

    @Test
    fun serverDownShowsErrorAndButtonWorksAgain() {
        server.server.shutdown()
        compose.onNodeWithText(signIn).performScrollTo().performClick()
        compose.waitForText("Failed to connect", substring = true)
        // After the failure the button is enabled again, and a second press fails the same way
        // instead of hanging.
        compose.onNodeWithText(signIn).assertIsEnabled().performScrollTo().performClick()
        compose.waitForText("Failed to connect", substring = true)
    }
}
