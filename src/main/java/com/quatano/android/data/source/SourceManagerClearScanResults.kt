package com.quatano.android.data.source

import android.util.Log

/** Clears video index entries for a source; failures are logged, not rethrown. */
internal suspend fun clearScanResults(sourceId: String, manager: SourceManager) {
    runCatching {
        // The local source is cleared through its own repository call rather than deleted by id.
        if (sourceId == SourceManager.SOURCE_LOCAL.id) manager.repository.clearLocal()
        else manager.repository.deleteBySource(sourceId)
    }.onFailure { Log.e("AVScan", "clearScanResults FAILED id=$sourceId", it) }
}
