/*
 * Shows the sign-in screen and handles a successful login. The session is written to the shared
 * preferences and then placed in the shared session state, so the rest of the UI sees it.
 */
package com.pelvera.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.AuthScreen

@Composable
internal fun AuthContent(
    api: XoneApiClient,
    prefs: SharedPreferences,
    sessionState: MutableState<AuthSession?>,
) {
    // The callback is keyed on prefs, so recompositions reuse the same lambda. apply() saves in
    // the background, and the state is updated without waiting for the save to finish.
    val onAuth = remember(prefs) {
        { session: AuthSession ->
            prefs.edit()
                .putString("token", session.token)
                .putInt("user_id", session.userId)
                .putString("username", session.username)
                .putString("phone", session.phoneNumber)
                .apply()
            sessionState.value = session
        }
    }
    AuthScreen(api, onAuth)
}
