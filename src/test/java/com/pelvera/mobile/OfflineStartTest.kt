package com.pelvera.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Alice's session is saved, but the server is down when the app starts. */
@RunWith(AndroidJUnit4::class)
class OfflineStartTest {
    private val server = XoneServerRule("alice")
    private val serverDown = object : ExternalResource() {
        override fun before() = server.server.shutdown()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(serverDown).around(compose)

    @Test
    fun savedSessionShowsMainLayoutWithoutServer() {
        // The app keeps running while its failed sync comes back.
        val later = System.currentTimeMillis() + 1_500
        compose.waitUntil(5_000) { System.currentTimeMillis() > later }
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitForText("New chat")
    }
}
