/*
 * Wraps a collector so each emitted value, cast to a list of ProtocolSourceConfig, is mapped
 * through toGenericConnection before being passed downstream.
 */
package com.quatano.android.ui.screens.connect

import com.quatano.android.data.model.ProtocolSourceConfig
import kotlinx.coroutines.flow.FlowCollector

class ProtocolConnectRouteCollector<T>(private val collector: FlowCollector<Any?>) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val list = (value as List<ProtocolSourceConfig>).map { it.toGenericConnection() }.toList()
        collector.emit(list)
    }
}
