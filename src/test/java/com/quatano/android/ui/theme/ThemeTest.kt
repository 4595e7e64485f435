/*
 * Checks that AVPlayerTheme's mode picks the light or dark palette and sets DT.isDark, and that
 * system mode follows the night qualifier.
 */
package com.quatano.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import com.quatano.android.ui.hosted
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private val rule = createComposeRule()
    @get:Rule val chain = hosted(rule)

    /** The stored theme setting ("light"/"dark"/"system") picks the palette; system follows the device's night mode. */
    @Test
    @Config(qualifiers = "night")
    fun settingPicksLightDarkOrSystem() {
        // Held in snapshot state, so each change below recomposes the theme with the new mode.
        val mode = mutableStateOf(ThemeMode.from("light"))
        var background = Color.Unspecified
        rule.setContent { AVPlayerTheme(mode = mode.value) { background = MaterialTheme.colorScheme.background } }
        rule.runOnIdle { assertEquals(Colors.BackgroundLight, background); assertEquals(false, DT.isDark) }
        mode.value = ThemeMode.from("dark")
        rule.runOnIdle { assertEquals(Colors.Background, background); assertEquals(true, DT.isDark) }
        // Going back to light before system means the dark result below comes from the system mode
        // and is not left over from dark.
        mode.value = ThemeMode.from("light")
        rule.runOnIdle { assertEquals(false, DT.isDark) }
        mode.value = ThemeMode.from("system")
        rule.runOnIdle { assertEquals(Colors.Background, background); assertEquals(true, DT.isDark) }
    }
}
