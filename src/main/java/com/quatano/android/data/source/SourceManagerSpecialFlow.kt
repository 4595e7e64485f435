package com.quatano.android.data.source

import com.quatano.android.data.db.VideoEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Forwards the repository's entries for [sourceId]; an empty id yields a
 * single empty list without querying the repository.
 */
suspend fun FlowCollector<List<VideoEntity>>.emitSourcesFor(
    sourceId: String,
    manager: SourceManager,
) {
    // Suspends until the chosen flow completes; with an empty id that is right after its single
    // emission.
    emitAll(
        if (sourceId.isEmpty()) flowOf(emptyList())
        else manager.repository.observeBySourceId(sourceId),
    )
}
