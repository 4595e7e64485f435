/*
 * Seven constants naming the speed, scale, audio, subtitle, settings, cast and custom-scale menus.
 */
package com.quatano.android.ui.screens.detail

internal enum class OpenMenu {
    SPEED, SCALE, AUDIO, SUBTITLE, SETTINGS, CAST, CUSTOM_SCALE
}
