/*
 * Holds fixed ARGB colors for a dark and a light palette, plus two shared translucent blacks. The
 * light palette has only background, surface, text and error colors, so the light theme reuses the
 * dark primary colors.
 */
package com.quatano.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 颜色 token：深色与浅色两套。
 */
object Colors {
    // ---- Dark ----
    val Background = Color(0xFF0A0A0F)
    val Surface = Color(0xFF13131C)
    val SurfaceVariant = Color(0xFF1C1C28)
    val OnBackground = Color(0xFFF5F2ED)
    val OnSurface = Color(0xFFF5F2ED)
    val OnSurfaceVariant = Color(0xFFA8A4A0)
    val Primary = Color(0xFF4A90D9)
    /**
     * Alpha byte 0x20 is 32/255, so this is the primary blue at about 12.5% opacity.
     */
    val PrimaryContainer = Color(0x204A90D9)
    val OnPrimary = Color(0xFFFFFFFF)
    val Accent = Color(0xFF4A90D9)
    val Error = Color(0xFFFB7185)

    // ---- Light ----
    val BackgroundLight = Color(0xFFE9E9EC)
    val SurfaceLight = Color(0xFFF4F4F6)
    val SurfaceVariantLight = Color(0xFFFBFBFD)
    val OnBackgroundLight = Color(0xFF000000)
    val OnSurfaceLight = Color(0xFF000000)
    val OnSurfaceVariantLight = Color(0xFF2E2E2E)
    val ErrorLight = Color(0xFFE5484D)

    // ---- 共用透明 ----
    val VideoOverlay = Color(0xCC000000)            // rgba(0,0,0,0.8)
    /**
     * Alpha 0x99 is 153/255, about 60% black.
     */
    val Scrim = Color(0x99000000)
}
