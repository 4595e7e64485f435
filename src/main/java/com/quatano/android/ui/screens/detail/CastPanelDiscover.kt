package com.quatano.android.ui.screens.detail

/**
 * Performs no dispatcher switch, unlike castPanelCast, which moves its call onto IO.
 */
internal suspend fun castPanelDiscover(): List<DlnaCastDevice> {
    return discoverDlnaDevices()
}
