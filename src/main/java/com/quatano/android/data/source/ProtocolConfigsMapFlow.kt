/*
 * Presents an upstream flow of protocol config lists as one narrowed to a single media type,
 * leaving the filtering to ProtocolConfigsMapCollector.
 */
package com.quatano.android.data.source

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The config lists of [upstream], each filtered to [type]. */
internal class ProtocolConfigsMapFlow(
    private val upstream: Flow<List<ProtocolSourceConfig>>,
    private val type: MediaSourceType,
) : Flow<List<ProtocolSourceConfig>> {
    override suspend fun collect(collector: FlowCollector<List<ProtocolSourceConfig>>) {
        // Each call to collect wraps the new collector and starts its own upstream collection, so
        // no state is shared between collectors.
        upstream.collect(ProtocolConfigsMapCollector(collector, type))
    }
}
