/*
 * Effect cleanup that sets the activity's requested orientation back to the value passed in.
 */
package com.quatano.android.ui.screens.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationDisposable(private val activity: Activity, private val prevOrientation:
    Int) : DisposableEffectResult { override fun dispose() { activity.requestedOrientation = prevOrientation } }
