/*
 * Passes each emitted config list downstream after dropping entries whose media type differs from
 * the given one.
 */
package com.quatano.android.data.source

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig

import kotlinx.coroutines.flow.FlowCollector

internal class ProtocolConfigsMapCollector(
    private val collector: FlowCollector<List<ProtocolSourceConfig>>,
    private val type: MediaSourceType,
) : FlowCollector<List<ProtocolSourceConfig>> {
    override suspend fun emit(value: List<ProtocolSourceConfig>) {
        // Lists with no match are still emitted, as empty lists, and order is kept.
        collector.emit(value.filter { it.mediaType == type })
    }
}
