/*
 * Exposes an untyped source flow as Flow<Boolean>. Each collect resubscribes to the source and
 * routes every element through AppPreferencesMap24Collector.
 */
package com.quatano.android.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMap24(private val source: Flow<Any?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AppPreferencesMap24Collector(collector))
    }
}
