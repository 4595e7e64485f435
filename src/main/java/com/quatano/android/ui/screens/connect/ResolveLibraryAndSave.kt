package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.source.SourceManager
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 根据库名称解析具体的库 ID，找到时确认保存配置，最后在主线程回调 onSaved。
 */
internal suspend fun resolveLibraryAndSave(
    toServerConfig: (Map<String, String>) -> ServerConfig,
    config: Map<String, String>,
    sourceManager: SourceManager,
    type: MediaServerType,
    libIdByName: SnapshotStateMap<String, String>,
    toCfg: (Map<String, String>, String, String) -> ServerSourceConfig,
    sourceName: String,
    trimmedName: String,
    onSaved: () -> Unit
) {
    val serverConfig = toServerConfig(config)
    // A failed fetch counts as no libraries, so nothing is saved.
    val views = sourceManager.fetchLibraryViews(type, serverConfig).getOrDefault(emptyList())
    // Exact, case-sensitive match; if several views share the name, the first wins.
    val matched = views.firstOrNull { it.name == trimmedName }
    if (matched != null) {
        libIdByName[matched.name] = matched.id
        val cfg = toCfg(config, matched.id, sourceName)
        confirmResolved(sourceManager, type, cfg)
    }
    // Runs on the main dispatcher in every case, even with no match or a failed fetch.
    withContext(Dispatchers.Main) { onSaved() }
}
