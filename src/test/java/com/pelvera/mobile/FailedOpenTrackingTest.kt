/*
 * Starts the app behind a MockWebServer front that forwards every call to the test server except
 * the open-tracking path, which gets a 503. It then checks that the drawer still lists the thread
 * created beforehand. The rule chain runs the server first, then the front, which creates the
 * thread and points the xone.server.url property at itself, and the activity last.
 */
package com.pelvera.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.net.InetAddress

/** Alice has a chat on the server; when the app starts, only its open-tracking call fails. */
@RunWith(AndroidJUnit4::class)
class FailedOpenTrackingTest {
    private val server = XoneServerRule("alice")
    private val flaky = object : ExternalResource() {
        private val front = MockWebServer()
        private val http = OkHttpClient()

        override fun before() {
            runBlocking { XoneApiClient(server.url).createAiThread(server.session!!.token, "Resep kopi", "xone-pro-default") }
            // Passes every request on to the server, but the open-tracking one.
            front.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Only this path fails; every other request reaches the test server.
                    if (request.path == "/api/mobile/open") return MockResponse().setResponseCode(503)
                    // OkHttp refuses a request body on GET, so only the other methods carry the
                    // recorded bytes.
                    val body = if (request.method == "GET") null else request.body.readByteArray().toRequestBody()
                    val forwarded = Request.Builder().url(server.url + request.path).method(request.method!!, body)
                        .header("Authorization", request.getHeader("Authorization").orEmpty()).build()
                    // Only the status code and body are copied back; the response headers are
                    // dropped.
                    return http.newCall(forwarded).execute().use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
                }
            }
            // Port 0 lets the system pick any free port on loopback.
            front.start(InetAddress.getByName("127.0.0.1"), 0)
            // The trailing slash is removed so that appending request paths, which start with a
            // slash, gives a single slash.
            System.setProperty("xone.server.url", front.url("/").toString().trimEnd('/'))
        }

        // Stops the front after the activity rule has finished, since it sits outside compose in
        // the chain.
        override fun after() = front.shutdown()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(flaky).around(compose)

    @Test
    fun threadsStillLoad() {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitForText("Resep kopi")
    }
}
