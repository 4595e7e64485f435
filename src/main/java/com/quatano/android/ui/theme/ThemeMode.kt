/*
 * Pairs each color mode with a stored string and maps a string back to its mode.
 */
package com.quatano.android.ui.theme

/**
 * 用户期望的颜色模式（SYSTEM=跟随系统；LIGHT/DARK=显式覆盖）。
 *
 * 通过 [AVPlayerTheme] 入参 [ThemeMode] 显式覆盖系统深色设置。
 */
enum class ThemeMode(val raw: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or any other string, such as "Dark", gives
         * SYSTEM.
         */
        fun from(raw: String?): ThemeMode =
            entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
