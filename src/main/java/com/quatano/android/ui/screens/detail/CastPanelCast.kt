package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun castPanelCast(
    device: DlnaCastDevice,
    videoUrl: String,
    status: MutableState<String?>,
    castingName: MutableState<String?>,
) {
    // Runs the cast call on the IO dispatcher. If it throws, neither state below is updated.
    val result = withContext(Dispatchers.IO) { castToDlnaDevice(device, videoUrl) }
    status.value = result
    // Cleared only after status holds the result.
    castingName.value = null
}
