/*
 * Holds one source's videos and a search query for the list screen; applying the query is left to
 * the screen. The source id reaches the model only through Factory, so the screen must pass
 * Factory to viewModel for the constructor argument to be supplied.
 */
package com.quatano.android.ui.screens.list

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.db.VideoEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/** 单个片源的影片列表：该源的全部入库影片 + 搜索词（筛选在页面里做）。 */
class VideoListViewModel(app: Application, sourceId: String) : AndroidViewModel(app) {
    private val repository = (app as AVPlayerApplication).container.videoRepository

    /**
     * WhileSubscribed(5_000) keeps the query running for five seconds after the last collector
     * leaves, so short gaps such as a configuration change do not restart it. The value is an
     * empty list until the first emission.
     */
    val videos: StateFlow<List<VideoEntity>> = repository.observeBySourceId(sourceId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    fun setQuery(q: String) { _query.value = q }

    /**
     * create ignores modelClass and always builds a VideoListViewModel. Asking this factory for
     * any other class fails at the unchecked cast.
     */
    class Factory(private val app: Application, private val sourceId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VideoListViewModel(app, sourceId) as T
    }
}
