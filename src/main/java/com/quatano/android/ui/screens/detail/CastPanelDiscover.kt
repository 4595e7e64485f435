/*
 * Gives the cast panel device discovery by returning discoverDevices() unchanged; it suspends like
 * the call it wraps.
 */
package com.quatano.android.ui.screens.detail

import com.quatano.android.common.utils.cast.DlnaCastService
import com.quatano.android.common.utils.cast.DlnaDevice

internal suspend fun DlnaCastService.castPanelDiscover(): List<DlnaDevice> {
    return discoverDevices()
}
