/*
 * A no-argument callback that forwards a view model and five state holders to
 * videoDetailLambda149.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.MutableState

/**
 * Holds MutableState references, not their values, so the callee reads and writes whatever is
 * current when invoke runs.
 */
internal class VideoDetailScreenLambda149(
    private val viewModel: VideoDetailViewModel,
    private val state: MutableState<List<Person>>,
    private val state1: MutableState<List<Person>>,
    private val state2: MutableState<String?>,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        videoDetailLambda149(viewModel, state, state1, state2, state3, state4)
    }
}
