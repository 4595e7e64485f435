/*
 * Reports whether an audio track list is empty, as an invokable suspending extension.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.player.AudioTrackInfo

class PlayerViewModelAudioTrackEmptyCheck {
    suspend operator fun List<AudioTrackInfo>.invoke(): Boolean {
                return isEmpty()
    }
}
