package com.pelvera.mobile

import android.content.Context
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.stubs.server.XoneStandInServer
import com.pelvera.stubs.telegram.TelegramStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import kotlin.coroutines.ContinuationInterceptor

/**
 * Starts the stand-in Xone server on loopback and points the app at it. With signedInAs, that
 * Telegram user signs in through the server first and the session lands in the app's prefs, as
 * AuthContent saves it. Put it outside the compose rule (RuleChain) so all this happens before
 * MainActivity starts.
 */
class XoneServerRule(
    private val signedInAs: String? = "alice",
    private val loginTtlMs: Long = 5 * 60_000L,
) : ExternalResource() {
    lateinit var server: XoneStandInServer
    lateinit var url: String
    var session: AuthSession? = null

    val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("xone_mobile_auth", Context.MODE_PRIVATE)

    override fun before() {
        // Compose's main dispatcher is static and outlives each test. State written as a test ends
        // (by a coroutine still finishing, or with no screen at all) posts work to it; Robolectric
        // empties the main looper between tests, but the dispatcher still counts that post as
        // pending and never posts again, so later state writes are never applied and Compose never
        // gets idle. Its callback runs what waits and clears that mark.
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
            .get(AndroidUiDispatcher.Main[ContinuationInterceptor]) as Runnable).run()
        // FileProvider keeps its roots in a static cache, and every Robolectric test has its own
        // data folder: the cache of an earlier test would reject this test's files.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        server = XoneStandInServer(loginTtlMs)
        url = server.start()
        System.setProperty("xone.server.url", url)
        signedInAs?.let { name ->
            val s = signIn(name).also { session = it }
            prefs.edit()
                .putString("token", s.token)
                .putInt("user_id", s.userId)
                .putString("username", s.username)
                .putString("phone", s.phoneNumber)
                .commit()
        }
    }

    override fun after() {
        System.clearProperty("xone.server.url")
        server.shutdown()
    }

    /** Another user (or the same) signs in through the server, as the app's login flow does. */
    fun signIn(username: String, phone: String = "+62811000${username.length}"): AuthSession = runBlocking {
        val client = XoneApiClient(url)
        val start = client.startTelegramLogin()
        TelegramStandIn(url).follow(start.deepLink, username, phone)
        client.completeTelegramLogin(start.sessionId, username)
    }
}

/** Waits (idling the app) until some node shows the text, substring or not. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { hasNode(text, substring) }
}

fun SemanticsNodeInteractionsProvider.hasNode(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
