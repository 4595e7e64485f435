/*
 * On effect disposal, flushes the view model's progress first, then stops playback.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult

internal class ViewModelDisposable(private val viewModel: PlayerViewModel) : DisposableEffectResult { override fun dispose() { viewModel.flushProgress(); viewModel.stopPlayback() } }
