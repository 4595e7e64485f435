/*
 * Exposes IPTV subscription sources, which preferences store as one JSON string, as a list of
 * IptvSourceEntry values. Add and delete requests go to the preferences store on the view-model
 * scope. Because sources is re-derived each time the stored JSON changes, those writes reach the
 * UI through the same flow and nothing is updated by hand.
 */
package com.quatano.android.ui.screens.iptv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * IPTV 源管理 ViewModel：读取、添加、删除保存在 AppPreferences 中的 M3U 订阅源
 * （iptv_sources：`[{m3uUrls:[...], channelCount}]`）。
 */
class IptvSourceViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = (app as AVPlayerApplication).container.preferences

    /**
     * Eagerly starts collecting when the model is created. Unparseable JSON yields an empty list
     * rather than an error, and array elements that are not objects are skipped.
     */
    val sources: StateFlow<List<IptvSourceEntry>> = prefs.iptvSources.map { json ->
        val arr = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
        (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing m3uUrls array gives an entry with no URLs. channelCount stays a string and
            // defaults to "0".
            val urls = obj.optJSONArray("m3uUrls")
            IptvSourceEntry(
                (0 until (urls?.length() ?: 0)).map { urls!!.getString(it) },
                obj.optString("channelCount", "0"),
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 添加 M3U 地址；仅接受 http:// 或 https:// 开头的 URL，否则返回 false 不保存。 */
    fun addUrl(url: String): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        viewModelScope.launch { prefs.addIptvSource(url) }
        return true
    }

    /** 删除源（按其第一个 M3U 地址匹配）。 */
    fun deleteSource(source: IptvSourceEntry) {
        // An entry with no URLs has nothing to match on, so the call does nothing.
        val url = source.m3uUrls.firstOrNull() ?: return
        viewModelScope.launch { prefs.deleteIptvSource(url) }
    }
}
