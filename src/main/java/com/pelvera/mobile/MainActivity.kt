/*
 * Entry activity. It creates the auth preferences and a single API client, then hands both to the
 * Compose host. The host is placed inside a Material theme that follows the system dark setting.
 */
package com.pelvera.mobile

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.pelvera.mobile.data.XoneApiClient

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // MODE_PRIVATE keeps this file readable only by this app.
        val authPreferences = getSharedPreferences("xone_mobile_auth", MODE_PRIVATE)
        // Each run of onCreate builds a new client, including when the activity is recreated.
        val apiClient = XoneApiClient()

        setContent {
            val darkTheme = isSystemInDarkTheme()
            // SideEffect runs after each successful composition. The system bar icons therefore
            // switch whenever darkTheme changes.
            SideEffect {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    // Light appearance means dark icons, which suit the light theme.
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }
            MaterialTheme(
                colorScheme = if (darkTheme) {
                    darkColorScheme(
                        secondary = Color(0xFFFFC400),
                        tertiary = Color(0xFFFFC400)
                    )
                } else {
                    lightColorScheme(
                        secondary = Color(0xFFFFC400),
                        tertiary = Color(0xFFFFC400)
                    )
                }
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                    contentColor = MaterialTheme.colorScheme.onBackground
                ) {
                    AndroidHost(apiClient, authPreferences)
                }
            }
        }
    }
}
