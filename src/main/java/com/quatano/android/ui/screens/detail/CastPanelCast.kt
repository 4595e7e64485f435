/*
 * Runs a cast attempt for the detail screen's cast panel and reports the result through two
 * Compose state holders. The status holder gets the casting or failure text, and castingName is
 * cleared once the attempt ends.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.MutableState
import com.quatano.android.common.utils.cast.DlnaCastService
import com.quatano.android.common.utils.cast.DlnaDevice
import com.quatano.android.common.utils.i18n.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until the attempt finishes, so it must be called from a coroutine. The states are
 * written after withContext returns, on the caller's context rather than on the IO one.
 */
internal suspend fun DlnaCastService.castPanelCast(
    device: DlnaDevice,
    videoUrl: String,
    status: MutableState<String?>,
    castingName: MutableState<String?>,
) {
    // castToDevice runs on Dispatchers.IO; if it throws, the exception leaves here and neither
    // state below is written.
    val result = withContext(Dispatchers.IO) { castToDlnaDevice(device, videoUrl) }
    status.value = result
    // Cleared after both success and failure, since status already tells the two apart.
    castingName.value = null
}

/** The cast panel's status line: casting, or the message the player's cast dialog shows on failure. */
private suspend fun DlnaCastService.castToDlnaDevice(device: DlnaDevice, url: String): String? =
    if (castToDevice(device, url, "")) I18n.t("正在投屏") else I18n.t("投屏失败，请检查 DLNA 设备")
