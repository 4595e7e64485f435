package com.quatano.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext

// Material3's default type scale; the screens set their sizes from DT.
private val Typography = Typography()

private val DarkColorScheme = darkColorScheme(
    primary = Colors.Primary,
    onPrimary = Colors.OnPrimary,
    primaryContainer = Colors.PrimaryContainer,
    background = Colors.Background,
    onBackground = Colors.OnBackground,
    surface = Colors.Surface,
    onSurface = Colors.OnSurface,
    surfaceVariant = Colors.SurfaceVariant,
    onSurfaceVariant = Colors.OnSurfaceVariant,
    error = Colors.Error,
)

/** The scheme the previews draw in: the dark one, as DT starts dark. */
val AppColorScheme = DarkColorScheme

/**
 * Only background, surface and error colors and their on-colors differ from the dark scheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = Colors.Primary,
    onPrimary = Colors.OnPrimary,
    primaryContainer = Colors.PrimaryContainer,
    background = Colors.BackgroundLight,
    onBackground = Colors.OnBackgroundLight,
    surface = Colors.SurfaceLight,
    onSurface = Colors.OnSurfaceLight,
    surfaceVariant = Colors.SurfaceVariantLight,
    onSurfaceVariant = Colors.OnSurfaceVariantLight,
    error = Colors.ErrorLight,
)

/**
 * Material3 + Compose 主题入口。
 *
 * - [mode] 决定 SYSTEM / LIGHT / DARK 三态。
 * - SYSTEM 跟随系统深色设置。
 * - LIGHT/DARK 显式覆盖系统设置。
 * - [dynamicColor] 使用系统动态配色，默认 false。
 *
 * 应用范围：
 * 1. M3 `MaterialTheme`（颜色/排版）
 * 2. 设计 token [DT] 的深浅模式
 */
@Composable
fun AVPlayerTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    // LIGHT and DARK ignore the system setting. Only SYSTEM reads it.
    val effectiveDark = when (mode) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // 同步 DT 的深浅模式，使其与当前生效模式一致。
    SideEffect {
        // SideEffect runs after each committed composition, so a discarded composition never
        // changes DT.
        DT.setTheme(effectiveDark)
    }
    val colorScheme = when {
        // With dynamicColor, the palette comes from the system and none of the Colors tokens are
        // used.
        dynamicColor && effectiveDark -> dynamicDarkColorScheme(LocalContext.current)
        dynamicColor && !effectiveDark -> dynamicLightColorScheme(LocalContext.current)
        effectiveDark -> DarkColorScheme
        else -> LightColorScheme
    }
    // Only colors and typography are set here. Shapes stay at the Material3 defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
