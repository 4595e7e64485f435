/*
 * Starts playback once, for the first non-null video the flow emits, then ignores later emissions.
 */
package com.quatano.android.ui.screens.player

import androidx.lifecycle.viewModelScope
import com.quatano.android.data.db.VideoEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class PlayerViewModelVideoCollector(private val model: PlayerViewModel) : FlowCollector<VideoEntity?> {
    override suspend fun emit(value: VideoEntity?) {
                val v = value ?: return
                // The started flag turns later emissions, including updated entities, into no-ops.
                if (model.started) return
                model.video = v
                model.started = true
                model._isIptv.value = (v.category == "IPTV")
                model.refreshAiUi()
                model.startPlayback(v)
                // Launched separately so emit does not wait for the fetch.
                model.viewModelScope.launch { model.fetchCloudSubtitle(v) }
    }
}
