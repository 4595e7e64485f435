package com.quatano.android.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Consumes every pointer event in the initial pass until a release event arrives.
 */
suspend fun AwaitPointerEventScope.consumePointerUntilRelease() {
    // Consuming in the Initial pass marks each change before descendants see it, so children
    // underneath never react to this gesture.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        for (change in event.changes) {
            change.consume()
        }
        // The release event is consumed first and then ends the loop; events after it are left
        // alone.
        if (event.type == PointerEventType.Release) break
    }
}
