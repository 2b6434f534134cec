/*
 * Drives the Comms tab as alice on a phone-sized 360 by 800 dp screen, covering contacts and
 * direct messages, one-to-one calls, recent calls and meetings. Bob is a second user signed in on
 * the same server. His messages go through XoneApiClient calls, and his side of a call through a
 * WebRtcAudioManager built here, whose state flow the tests poll. Each manager made by bobPhone is
 * kept in phones so the @After hook ends its call. Two tests hold the server's private lock to
 * stall it mid-request, so a passing state on screen can be asserted before the server answers.
 */
package com.pelvera.mobile

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.CallStatus
import com.pelvera.mobile.data.ContactItem
import com.pelvera.mobile.data.WebRtcAudioManager
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Alice runs the app on a phone-sized screen; Bob is played through the stand-in server, his calls by his own WebRtcAudioManager. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class CommsTest {
    private val server = XoneServerRule("alice")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh client on each access, used for bob's actions and to read back what the server
     * keeps.
     */
    private val api get() = XoneApiClient(server.url)
    private val alice get() = server.session!!
    private lateinit var bob: AuthSession
    private val phones = mutableListOf<WebRtcAudioManager>()

    /**
     * Runs after every test and ends each call bob's managers took part in.
     */
    @After
    fun hangUp() = phones.forEach { it.endCall() }

    private fun bobIsContact() {
        // Bob signs in first so that alice can add him by username through the API instead of the
        // UI.
        bob = server.signIn("bob")
        runBlocking { api.addContact(alice.token, "bob", "Bob") }
    }

    private fun bobPhone() = WebRtcAudioManager(app, api).also { phones += it }

    // The bottom bar's items carry no text: chat, messages, call, meeting in that order.
    private fun openComms(chip: String? = null) {
        // Tab items are matched by their Tab role; index 1 is the messages item, which opens
        // Comms.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[1].performClick()
        compose.waitForText("Search contacts")
        // An optional chip, such as Call or Meeting, switches the Comms pane once it has loaded.
        chip?.let { compose.onNodeWithText(it).performClick() }
    }

    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasText(hint))

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000, check)

    // While the test holds the stand-in server's lock it answers nothing.
    private val serverLock get() = server.server.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(server.server)!!

    private fun openCallsWithBob() {
        bobIsContact()
        // The microphone permission is granted up front so calling starts without a prompt.
        // refusedMicrophoneStartsNoCall leaves it ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openComms("Call")
        waitFor { compose.hasNode("@bob") }
    }

    private fun callBob() {
        openCallsWithBob()
        compose.onNodeWithContentDescription("Call Bob").performClick()
    }

    // The Call and Meeting panes list more than the screen holds.
    private fun scrollTo(matcher: SemanticsMatcher) =
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasContentDescription("Call Bob")) and
            SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(matcher)

    private fun inCallWithBob(): WebRtcAudioManager {
        callBob()
        // Ringing means alice's side has joined and is waiting for bob.
        compose.waitForText("Ringing…")
        return bobPhone().apply {
            // Bob calls alice back; once both are connected, the participants line lists both
            // usernames.
            startOneToOneCall(bob.token, "bob", ContactItem(alice.userId, "alice", "Alice", ""))
            compose.waitForText("@alice, @bob")
        }
    }

    @Test
    fun addContactAndSendMessage() {
        bob = server.signIn("bob")
        openComms()
        compose.onNodeWithText("No contacts").assertExists()
        compose.onNodeWithText("Add contact").performClick()
        field("Username").performTextInput("bob")
        field("Display name").performTextInput("Bob")
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("@bob")
        compose.onNodeWithText("Bob").performClick()
        field("Message").performTextInput("Rapat jam tiga")
        compose.onNodeWithContentDescription("Send").performClick()
        // The typed text is also in the input field, so the match skips editable nodes to find the
        // sent bubble.
        waitFor { compose.onAllNodes(hasText("Rapat jam tiga") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Bob's side of the conversation, as the server keeps it.
        val seen = runBlocking { api.listMessages(bob.token, "alice") }
        // Bob's conversation with alice holds exactly one message, sent by alice.
        assertEquals(listOf("alice" to "Rapat jam tiga"), seen.map { it.fromUsername to it.text })
    }

    @Test
    fun messageSearchFindsOrSaysNothingMatches() {
        bobIsContact()
        runBlocking {
            api.sendMessage(bob.token, "alice", "Laporan kuartal sudah siap")
            api.sendMessage(bob.token, "alice", "Sampai besok")
        }
        openComms()
        waitFor { compose.hasNode("Bob") }
        compose.onNodeWithText("Bob").performClick()
        compose.waitForText("Sampai besok")
        // Search ignores case: upper-case KUARTAL finds the lower-case word.
        field("Search messages").performTextInput("KUARTAL")
        compose.onNodeWithText("Matching messages").assertExists()
        compose.onNodeWithText("Laporan kuartal sudah siap").assertExists()
        compose.onNodeWithText("Sampai besok").assertDoesNotExist()
        // After typing, the hint is gone, so the field is matched by its current text.
        field("KUARTAL").performTextClearance()
        field("Search messages").performTextInput("liburan")
        compose.onNodeWithText("No messages match").assertExists()
        compose.onNodeWithText("Laporan kuartal sudah siap").assertDoesNotExist()
    }

    @Test
    fun callShowsConnectingThenRinging() {
        openCallsWithBob()
        // The call stays connecting long enough to be seen.
        synchronized(serverLock) {
            // The server cannot answer while the lock is held, so the screen must still show
            // Connecting… and not Ringing….
            compose.onNodeWithContentDescription("Call Bob").performClick()
            compose.onNodeWithText("Connecting…").assertExists()
            compose.onNodeWithText("Ringing…").assertDoesNotExist()
        }
        // Leaving the synchronized block lets the server answer, and ringing follows.
        compose.waitForText("Ringing…")
    }

    @Test
    fun callEndedWhileConnectingNeverReachesTheRoom() {
        openCallsWithBob()
        synchronized(serverLock) {
            compose.onNodeWithContentDescription("Call Bob").performClick()
            // End call is pressed before the server has answered the first call's request.
            compose.onNodeWithText("End call").performClick()
        }
        // Calling again: only this call joins the room on the server.
        compose.onNodeWithContentDescription("Call Bob").performClick()
        compose.waitForText("Ringing…")
        val briefing = runBlocking { api.getBriefing(alice.token) }
        // The briefing text is also the failure message. Counting exactly one call shows the call
        // ended while connecting never joined.
        assertTrue(briefing, briefing.contains("- 1 panggilan"))
    }

    @Test
    fun lostSignallingEndsInCallWithAnError() {
        val phone = inCallWithBob()
        // Stopping the server cuts signalling for both sides while they are in the call.
        server.server.shutdown()
        waitFor { phone.state.value.status == CallStatus.ERROR }
        waitFor { !compose.hasNode("In call") }
        // Alice's screen leaves the in-call state but still offers End call to close the failed
        // call.
        compose.onNodeWithText("End call").assertExists()
    }

    @Test
    fun bobCallingBackPutsBothInCall() {
        val phone = inCallWithBob()
        compose.onNodeWithText("In call").assertExists()
        waitFor { phone.state.value.status == CallStatus.IN_CALL }
        // Bob's manager lists alice as his only connected peer.
        assertEquals(listOf("alice"), phone.state.value.connectedPeers)
    }

    @Test
    fun callGoesOnWhileAnotherTabShows() {
        val phone = inCallWithBob()
        // The tab strip: Chat, then back to Comms.
        compose.onNodeWithContentDescription("Chat").performClick()
        waitFor { !compose.hasNode("In call") }
        waitFor { phone.state.value.status == CallStatus.IN_CALL }
        assertEquals(listOf("alice"), phone.state.value.connectedPeers)
        compose.onNodeWithContentDescription("Comms").performClick()
        // Returning to Comms shows the same call with both participants.
        compose.waitForText("@alice, @bob")
        compose.onNodeWithText("In call").assertExists()
    }

    @Test
    fun muteAndSpeakerToggle() {
        inCallWithBob()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        compose.onNodeWithContentDescription("Mute").assertIsOff().performClick().assertIsOn()
        compose.onNodeWithContentDescription("Speaker").assertIsOff().performClick().assertIsOn()
        // The speaker toggle reaches the platform AudioManager, not only the button's state.
        assertTrue(audio.isSpeakerphoneOn)
        compose.onNodeWithContentDescription("Speaker").performClick().assertIsOff()
        assertTrue(!audio.isSpeakerphoneOn)
    }

    @Test
    fun endReturnsBothToIdle() {
        val phone = inCallWithBob()
        compose.onNodeWithText("End call").performClick()
        compose.onNodeWithText("In call").assertDoesNotExist()
        compose.onNodeWithText("@alice, @bob").assertDoesNotExist()
        // Bob's side waits for a rejoin until he hangs up too.
        waitFor { phone.state.value.status == CallStatus.RINGING && phone.state.value.connectedPeers.isEmpty() }
        phone.endCall()
        // endCall moves bob's manager to IDLE right away, so the state is checked without waiting.
        assertEquals(CallStatus.IDLE, phone.state.value.status)
    }

    @Test
    fun recentCallCallsAgainAndClears() {
        callBob()
        waitFor { compose.hasNode("Ringing…") }
        scrollTo(hasContentDescription("Audio call Bob"))
        compose.onNodeWithContentDescription("Audio call Bob").performClick()
        // Tapping a recent call starts CallActivity with bob's username as an extra instead of
        // calling within the tab.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component?.className)
        assertEquals("bob", intent.getStringExtra("remote_user"))
        // The tab's own call is hung up for the call screen's.
        compose.onNodeWithText("Ringing…").assertDoesNotExist()
        // Robolectric does not launch started activities, so the call screen is built from the
        // captured intent.
        val callScreen = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        compose.waitForText("Ringing…")
        bobPhone().startOneToOneCall(bob.token, "bob", ContactItem(alice.userId, "alice", "Alice", ""))
        compose.waitForText("In call")
        compose.onNodeWithText("End call").performClick()
        // Ending the call in the tab also finishes the separate call screen.
        assertTrue(callScreen.get().isFinishing)

        scrollTo(hasText("Clear"))
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithContentDescription("Audio call Bob").assertDoesNotExist()
        // Clearing leaves alice's recent-call list stored as an empty list.
        assertEquals("[]", server.prefs.getString("recent_calls_alice", null))
    }

    @Test
    fun refusedMicrophoneStartsNoCall() {
        bobIsContact()
        openComms("Call")
        waitFor { compose.hasNode("@bob") }
        compose.onNodeWithContentDescription("Call Bob").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The permission callback is run on the UI thread with a denied result for the recorded
        // request.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        compose.waitForText("Microphone permission is required for calls")
        compose.onNodeWithText("Connecting…").assertDoesNotExist()
        // The "[]" default means a missing key passes too; either way no call was recorded.
        assertEquals("[]", server.prefs.getString("recent_calls_alice", "[]"))
    }

    @Test
    fun newMeetingJoinedByRoomIdListsTwo() {
        bob = server.signIn("bob")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openComms("Meeting")
        compose.onNodeWithText("New meeting").performClick()
        waitFor { compose.hasNode("xone-", substring = true) }
        // The new room id is the text of the first node containing "xone-", read from its
        // semantics.
        val roomId = compose.onAllNodes(hasText("xone-", substring = true)).fetchSemanticsNodes().first()
            .config[SemanticsProperties.Text].first().text
        val phone = bobPhone()
        // Bob joins the room alice opened by its id.
        phone.joinMeeting(bob.token, roomId)
        compose.waitForText("@alice, @bob")
        waitFor { phone.state.value.connectedPeers == listOf("alice") }
    }

    @Test
    fun joinByRoomIdThenContactJoinKeepsTheRoom() {
        bobIsContact()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val phone = bobPhone().apply { joinMeeting(bob.token, "tim-7") }
        openComms("Meeting")
        field("Room id").performTextInput("tim-7")
        // The first Join button uses the room id typed into the field.
        compose.onAllNodesWithText("Join")[0].performClick()
        compose.waitForText("@alice, @bob")
        // Bob's row: during a meeting his join button stays in that room rather than opening a new one.
        compose.onAllNodesWithText("Join")[1].performClick()
        compose.waitForIdle()
        compose.onNode(hasText("tim-7") and !hasSetTextAction()).assertExists()
        // No room whose id contains "xone-" was opened by bob's row.
        assertTrue(compose.onAllNodes(hasText("xone-", substring = true)).fetchSemanticsNodes().isEmpty())
        compose.waitForText("@alice, @bob")
        waitFor { phone.state.value.connectedPeers == listOf("alice") }
    }
}
