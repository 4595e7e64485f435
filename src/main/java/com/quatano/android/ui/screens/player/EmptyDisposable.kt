/*
 * No-op effect cleanup: dispose does nothing when the effect ends.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable() : DisposableEffectResult { override fun dispose() {} }
