/*
 * Lets a Compose disposable effect return a lifecycle observer as its result, so that disposing
 * the effect removes the observer from the owner's lifecycle.
 */
package com.quatano.android.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class DownloadDirObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
