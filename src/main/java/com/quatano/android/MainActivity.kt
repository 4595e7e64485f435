/*
 * Hosts the Compose UI by reading the theme-mode preference from the application's container and
 * wrapping AppRoot in AVPlayerTheme, which recomposes when that preference changes.
 */
package com.quatano.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import com.quatano.android.ui.AppRoot
import com.quatano.android.ui.theme.AVPlayerTheme
import com.quatano.android.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            val container = (application as com.quatano.android.AVPlayerApplication).container
            // Starts as "system" until the flow emits, so the first frame uses the system theme.
            val themeMode by container.preferences.themeMode
                .collectAsState(initial = "system")
            AVPlayerTheme(mode = ThemeMode.from(themeMode)) {
                AppRoot()
            }
        }
    }
}
