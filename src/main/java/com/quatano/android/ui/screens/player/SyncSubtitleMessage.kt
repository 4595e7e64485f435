/*
 * Hands the subtitle URI to runSubtitleSync and returns the message string it produces.
 */
package com.quatano.android.ui.screens.player

import android.net.Uri

private suspend fun PlayerViewModel.syncSubtitleMessage(subtitleUri: Uri): String =
    runSubtitleSync(subtitleUri)
