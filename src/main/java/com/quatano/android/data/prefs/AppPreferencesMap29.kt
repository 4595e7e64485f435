/*
 * Exposes an untyped source flow as Flow<String>. Each collect resubscribes to the source and
 * routes every element through AppPreferencesMap29Collector.
 */
package com.quatano.android.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMap29(private val source: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AppPreferencesMap29Collector(collector))
    }
}
