/*
 * Effect cleanup that switches the engine's fill-surface setting off when the effect is disposed.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import com.quatano.android.player.PlayerEngine

internal class EngineDisposable(private val engine: PlayerEngine) : DisposableEffectResult { override fun dispose() { engine.setFillSurface(false) } }
