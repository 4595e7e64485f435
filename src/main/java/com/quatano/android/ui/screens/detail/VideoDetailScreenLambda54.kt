/*
 * A no-argument callback that forwards a video id, a Deletion state, a coroutine scope, the view
 * model, three more state holders and preferences to videoDetailLambda54.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.MutableState
import com.quatano.android.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope

/**
 * The scope and state holders are captured by reference, so work the callee starts runs in that
 * scope and sees current state.
 */
internal class VideoDetailScreenLambda54(
    private val id: Long,
    private val state: MutableState<Deletion?>,
    private val scope: CoroutineScope,
    private val viewModel: VideoDetailViewModel,
    private val state1: MutableState<AiSummaryState>,
    private val state2: MutableState<String?>,
    private val state3: MutableState<String?>,
    private val preferences: AppPreferences
) : Function0<Unit> {
    override fun invoke() {
        videoDetailLambda54(
            id, state, scope, viewModel, state1, state2,
            state3, preferences
        )
    }
}
