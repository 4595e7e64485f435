package com.quatano.android.ui.screens.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/** Press-and-hold to boost speed to 3x. */
internal suspend fun PressGestureScope.pressSpeedBoost(viewModel: PlayerViewModel, offset: Offset) {
    // Captured before boosting so the finally block can put back the user's speed.
    val previousSpeed = viewModel.state.value.speed
    try {
        // Null means no release within 500 ms, so the press counts as long.
        val longPressed = withTimeoutOrNull(500) { awaitRelease() } == null
        if (longPressed) {
            viewModel.setSpeed(3f)
            // Wait for the finger to lift before restoring the speed
            try {
                awaitRelease()
            } catch (exception: Exception) {
                // Ignored: the speed is restored below
            }
        }
    } catch (exception: Exception) {
        // Ignored: the speed is restored below
    } finally {
        viewModel.setSpeed(previousSpeed)
    }
}
