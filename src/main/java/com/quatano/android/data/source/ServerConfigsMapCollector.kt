/*
 * Filters each server config list from upstream down to one server type before forwarding it to
 * the wrapped collector.
 */
package com.quatano.android.data.source

import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.server.MediaServerType

import kotlinx.coroutines.flow.FlowCollector

internal class ServerConfigsMapCollector(
    private val collector: FlowCollector<List<ServerSourceConfig>>,
    private val type: MediaServerType,
) : FlowCollector<List<ServerSourceConfig>> {
    override suspend fun emit(value: List<ServerSourceConfig>) {
        // Empty results are forwarded too, and relative order is unchanged.
        collector.emit(value.filter { it.mediaType == type })
    }
}
