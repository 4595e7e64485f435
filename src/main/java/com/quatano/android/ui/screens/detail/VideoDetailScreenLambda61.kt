/*
 * A no-argument callback that forwards a String state, a coroutine scope, the view model, an
 * AiSummaryState holder, two more String states and preferences to videoDetailLambda61.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.MutableState
import com.quatano.android.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope

/**
 * Same as VideoDetailScreenLambda54 without the id and Deletion state; the argument order still
 * matches the callee's.
 */
internal class VideoDetailScreenLambda61(
    private val state: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewModel: VideoDetailViewModel,
    private val state1: MutableState<AiSummaryState>,
    private val state2: MutableState<String?>,
    private val state3: MutableState<String?>,
    private val preferences: AppPreferences
) : Function0<Unit> {
    override fun invoke() {
        videoDetailLambda61(
            state, scope, viewModel, state1, state2, state3,
            preferences
        )
    }
}
