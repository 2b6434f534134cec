package com.pelvera.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelvera.mobile.data.XoneApiClient

/**
 * The activity's whole content. Remembered so the same MainActivityContent serves every
 * recomposition for this client and these prefs.
 */
@Composable
fun AndroidHost(apiClient: XoneApiClient, authPreferences: SharedPreferences) {
    val content = remember(apiClient, authPreferences) { MainActivityContent(apiClient, authPreferences) }
    content()
}
