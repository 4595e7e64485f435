/*
 * Stops the view model's preview when a Compose disposable effect is disposed.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeEffect(private val viewModel: VideoDetailViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPreview()
    }
}
