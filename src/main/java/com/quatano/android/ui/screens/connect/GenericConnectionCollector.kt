/*
 * Adapts a flow collector so that each emitted list of ServerSourceConfig reaches downstream as a
 * same-order list of GenericConnection.
 */
package com.quatano.android.ui.screens.connect

import com.quatano.android.data.model.ServerSourceConfig
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将每次发出的 ServerSourceConfig 列表转换为 GenericConnection 列表后转发给下游收集器。
 */
class GenericConnectionCollector(
    private val collector: FlowCollector<List<GenericConnection>>
) : FlowCollector<List<ServerSourceConfig>> {
    override suspend fun emit(value: List<ServerSourceConfig>) {
        // An empty input list is forwarded as an empty list.
        val converted = value.map { it.toGenericConnection() }.toList()
        collector.emit(converted)
    }
}
