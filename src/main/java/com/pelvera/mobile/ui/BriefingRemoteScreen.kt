/*
 * Shows the briefing text the server returns for the session's token. It loads once per token and
 * again on each refresh. Four remembered states drive the screen: briefing holds the last text
 * that arrived, error holds the last failure's message, loading is true while a request runs, and
 * refreshed is true when the last user refresh succeeded. load() is the only writer of the first
 * three, so the first load and every refresh follow the same path.
 */
package com.pelvera.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.R
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.launch

/**
 * The Briefing tab: the signed-in user's briefing as the server writes it, fetched when the tab
 * opens and again on refresh.
 */
@Composable
fun BriefingRemoteScreen(
    session: AuthSession,
    onReturnToChat: () -> Unit,
    onResetSession: () -> Unit,
) {
    // The tab is given no client, so it keeps its own; it reads the same server setting.
    val api = remember { XoneApiClient() }
    // Tied to this composition, so a refresh still running when the tab leaves the screen is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    val briefing = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Set only by a refresh, so the first load says nothing.
    val refreshed = remember { mutableStateOf(false) }

    // A failed request keeps the previous briefing on screen and only sets error; a success clears
    // error. The returned Boolean tells the refresh button whether to show the refreshed note.
    suspend fun load(): Boolean {
        loading.value = true
        val result = runCatching { api.getBriefing(session.token) }
            .onSuccess {
                briefing.value = it
                error.value = null
            }
            .onFailure { error.value = it.message }
        // Reached on success and failure alike, because runCatching holds the exception. The
        // refresh button is therefore enabled again after every attempt.
        loading.value = false
        return result.isSuccess
    }

    // Keyed on the token, so a new sign-in reloads while recompositions do not. This result is
    // thrown away, which keeps the refreshed note off.
    LaunchedEffect(session.token) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            stringResource(R.string.briefing_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // refreshed is cleared before the request, so the note hides while the request runs
            // and comes back only if this load succeeds. The button is disabled while loading, so
            // two loads never run at once.
            OutlinedButton(
                onClick = {
                    refreshed.value = false
                    scope.launch { refreshed.value = load() }
                },
                enabled = !loading.value,
            ) { Text(stringResource(R.string.briefing_refresh)) }
            OutlinedButton(onClick = onReturnToChat) { Text(stringResource(R.string.briefing_back_to_chat)) }
        }
        if (refreshed.value) {
            Text(
                stringResource(R.string.briefing_refreshed),
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(14.dp))
        val text = briefing.value
        // The spinner shows only before any text has arrived. A refresh over an existing briefing
        // keeps the old text visible.
        if (text == null && loading.value) {
            CircularProgressIndicator()
        } else if (text != null) {
            Text(text, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium)
        }
        // The error shows below whatever text is present. A failed refresh therefore shows both
        // the old briefing and the message.
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        // Signs out: the caller clears the saved session and the sign-in screen follows.
        TextButton(onClick = onResetSession) {
            Text(stringResource(R.string.briefing_reset), color = MaterialTheme.colorScheme.error)
        }
    }
}
