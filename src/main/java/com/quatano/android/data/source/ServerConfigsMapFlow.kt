/*
 * Presents an upstream flow of server config lists as one narrowed to a single server type,
 * leaving the filtering to ServerConfigsMapCollector.
 */
package com.quatano.android.data.source

import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.server.MediaServerType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The config lists of [upstream], each filtered to [type]. */
internal class ServerConfigsMapFlow(
    private val upstream: Flow<List<ServerSourceConfig>>,
    private val type: MediaServerType,
) : Flow<List<ServerSourceConfig>> {
    override suspend fun collect(collector: FlowCollector<List<ServerSourceConfig>>) {
        // Every collect call subscribes to upstream separately, and exceptions from upstream reach
        // the caller.
        upstream.collect(ServerConfigsMapCollector(collector, type))
    }
}
