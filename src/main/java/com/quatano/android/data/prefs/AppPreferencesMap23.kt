/*
 * Adapts an untyped source flow into a Flow<String>: each collect call subscribes to the source
 * anew, wrapping the caller's collector in AppPreferencesMap23Collector.
 */
package com.quatano.android.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMap23(private val source: Flow<Any?>) : Flow<String> {
 override suspend fun collect(collector: FlowCollector<String>) {
 source.collect(AppPreferencesMap23Collector(collector)) }
}
