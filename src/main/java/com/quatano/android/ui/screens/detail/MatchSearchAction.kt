/*
 * Runs a metadata match search using the trimmed title and year fields. Progress and results are
 * published through shared Compose states that the UI observes.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.MutableState

import com.quatano.android.data.metadata.MatchCandidate

internal class MatchSearchAction(
    private val onSearch: suspend (String, String) -> List<MatchCandidate>,
    private val searching: MutableState<Boolean>,
    private val searched: MutableState<Boolean>,
    private val results: MutableState<List<MatchCandidate>>,
    private val matchTitle: MutableState<String>,
    private val matchYear: MutableState<String>,
) {
    suspend fun search() {
        // Old results are cleared and searched is reset before the suspending call, so no stale
        // list shows while it runs.
        searching.value = true
        searched.value = false
        results.value = emptyList()
        val title = matchTitle.value.trim()
        val year = matchYear.value.trim()
        results.value = onSearch(title, year)
        searching.value = false
        searched.value = true
    }
}
