package com.quatano.android.ui.component

/**
 * Shared component interaction state.
 */
enum class UiState { Normal, Hover, Pressed, Focused, Selected, Disabled, Loading }
