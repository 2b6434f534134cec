/*
 * Runs the Telegram sign-in screen and its polling loop, which share a few remembered MutableState
 * values. Pressing start sets busy and launches launchTelegramLogin, which asks the server for a
 * session, stores its id and deep link, and tries to open Telegram. Storing a non-blank session id
 * re-keys the LaunchedEffect, which polls and, on approval, completes the login and hands the
 * AuthSession to onAuth. Each poll outcome that stops the loop clears the session id, which swaps
 * the pending controls back to the start button and leaves any expired or error text on screen.
 */
package com.pelvera.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.R
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs in the start button's coroutine and turns busy off on both success and failure. The session
 * id it writes starts the polling effect, and the error it writes is shown under the controls.
 */
private suspend fun launchTelegramLogin(
    api: XoneApiClient,
    pendingSessionId: MutableState<String>,
    deepLink: MutableState<String>,
    ctx: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // On failure no session is stored, so no polling starts.
    runCatching { api.startTelegramLogin() }
        .onSuccess { start ->
            pendingSessionId.value = start.sessionId
            // Kept so the pending screen's button can reopen the link later.
            deepLink.value = start.deepLink
            // Failing to open the deep link is ignored.
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(start.deepLink))) }
        }
        .onFailure { error.value = it.message }
    // Runs after both branches, which enables the start button again.
    busy.value = false
}

/**
 * Sign-in with Telegram: the start button opens the bot's deep link, then the pending login is
 * polled about every second until Telegram approves it (its session goes to onAuth) or it expires.
 */
@Composable
fun AuthScreen(api: XoneApiClient, onAuth: (AuthSession) -> Unit) {
    val ctx = LocalContext.current
    // Tied to the composition, so a start request in flight is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // A blank id means no login is pending.
    val pendingSessionId = remember { mutableStateOf("") }
    // Blank while no login is pending; the cancel button clears it.
    val deepLink = remember { mutableStateOf("") }
    // Null means no error text is shown.
    val error = remember { mutableStateOf<String?>(null) }
    // True from a tap on start until the reply to the start request has been handled.
    val busy = remember { mutableStateOf(false) }
    // Stays on screen until the next tap on start clears it.
    val expired = remember { mutableStateOf(false) }

    // Keyed on the pending id, so a cancel or a new start ends this loop and begins another.
    LaunchedEffect(pendingSessionId.value) {
        // Captured once, so this loop polls a single session; a change to the state restarts the
        // effect instead.
        val sessionId = pendingSessionId.value
        // This check also runs when the loop clears the id itself, so that restart ends at once.
        if (sessionId.isBlank()) return@LaunchedEffect
        while (true) {
            // The wait comes before each poll, so the first poll happens about a second after the
            // start.
            delay(1000)
            // Any poll failure ends polling for this session.
            val poll = runCatching { api.pollTelegramLogin(sessionId) }.getOrElse {
                // The message shows and the start button is offered again.
                error.value = it.message
                // Clearing the id also re-keys this effect, which then stops at the blank check.
                pendingSessionId.value = ""
                return@LaunchedEffect
            }
            // Any status other than these two keeps the loop polling.
            when (poll.status) {
                "approved" -> {
                    // The suggested username may be null, in which case no username is sent.
                    runCatching { api.completeTelegramLogin(sessionId, poll.suggestedUsername) }
                        .onSuccess { onAuth(it) }
                        .onFailure { error.value = it.message }
                    // Cleared whether completion worked or not, so a failed completion needs a new
                    // start.
                    pendingSessionId.value = ""
                    return@LaunchedEffect
                }
                "expired" -> {
                    // Shows the expired note until the next start resets it.
                    expired.value = true
                    pendingSessionId.value = ""
                    return@LaunchedEffect
                }
            }
        }
    }

    Column(
        // Scrolls, so the button stays reachable on a short screen.
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.auth_title),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.auth_tagline),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(28.dp))
        // Three fixed feature rows, each given an icon and title and subtitle string ids.
        AuthFeature(Icons.Rounded.AutoAwesome, R.string.auth_feat_ai_title, R.string.auth_feat_ai_sub)
        AuthFeature(Icons.Rounded.Forum, R.string.auth_feat_comms_title, R.string.auth_feat_comms_sub)
        AuthFeature(Icons.Rounded.Description, R.string.auth_feat_office_title, R.string.auth_feat_office_sub)
        Spacer(Modifier.height(28.dp))
        // A pending session replaces the start button with the reopen and cancel controls.
        if (pendingSessionId.value.isNotBlank()) {
            Text(
                stringResource(R.string.auth_tap_start),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // Reopens the stored link; a failure to launch is ignored, as at the start.
            OutlinedButton(
                onClick = {
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.value))) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.auth_open_telegram)) }
            // Clearing the id cancels the running poll loop through the effect's key.
            TextButton(
                onClick = {
                    // Gives up here only; the server lets the pending login expire.
                    pendingSessionId.value = ""
                    deepLink.value = ""
                },
            ) { Text(stringResource(R.string.auth_cancel)) }
        } else {
            // Clears old expired and error text before a new start; the button is disabled while
            // busy, so one tap sends one start request.
            Button(
                onClick = {
                    busy.value = true
                    expired.value = false
                    error.value = null
                    scope.launch { launchTelegramLogin(api, pendingSessionId, deepLink, ctx, error, busy) }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label switches to the starting text while busy.
                Text(
                    stringResource(
                        if (busy.value) R.string.auth_starting_telegram else R.string.auth_signin_telegram,
                    ),
                )
            }
        }
        // The expired and error notes are independent, so both can show at once.
        if (expired.value) {
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.auth_expired), color = MaterialTheme.colorScheme.error)
        }
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * One feature row: a decorative icon with no content description beside a bold title and a muted
 * subtitle, both given as string resource ids.
 */
@Composable
private fun AuthFeature(icon: ImageVector, title: Int, sub: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.size(14.dp))
        Column {
            Text(stringResource(title), fontWeight = FontWeight.Bold)
            Text(
                stringResource(sub),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
