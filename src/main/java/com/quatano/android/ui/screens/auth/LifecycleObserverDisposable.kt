/*
 * Serves as the result a DisposableEffect returns, so that when the effect leaves composition or
 * restarts, its observer is detached from the owner's lifecycle.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect 结束时移除生命周期观察者。 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
