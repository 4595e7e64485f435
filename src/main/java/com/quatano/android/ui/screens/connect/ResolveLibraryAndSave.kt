/*
 * Saves a chosen media library as a source, either from a library ID already cached by display
 * name or, failing that, by fetching the server's library views in the app scope. Both paths call
 * confirmResolved with the config built by toCfg and then call onSaved.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.source.SourceManager
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
    // A failed fetch counts as no libraries, so nothing is saved but onSaved still runs.
    val views = sourceManager.fetchLibraryViews(type, serverConfig).getOrDefault(emptyList())
    val matched = views.firstOrNull { it.name == trimmedName }
    if (matched != null) {
        // Caching the match lets the next selection of this name take the fast path.
        libIdByName[matched.name] = matched.id
        val cfg = toCfg(config, matched.id, sourceName)
        confirmResolved(sourceManager, type, cfg)
    }
    withContext(Dispatchers.Main) { onSaved() }
}

/**
 * 选定媒体库（路径 "/库名"）：已知库 ID 则直接确认保存并回调 onSaved；否则在后台经 [resolveLibraryAndSave] 拉取库列表后保存。
 * 服务器标签取 host，空则取类型名。
 */
internal fun handleLibrarySelection(
    libIdByName: SnapshotStateMap<String, String>,
    sourceManager: SourceManager,
    type: MediaServerType,
    toCfg: (Map<String, String>, String, String) -> ServerSourceConfig,
    onSaved: () -> Unit,
    application: AVPlayerApplication,
    toServerConfig: (Map<String, String>) -> ServerConfig,
    config: Map<String, String>,
    name: String,
): Any? {
    // For example, "/Movies/" becomes "Movies"; only the outer slashes are removed.
    val path = name.trim('/')
    if (path.isBlank()) return null
    val label = config["host"].orEmpty().trim().ifBlank { type.displayName() }
    val libId = libIdByName[path]   // doListDir 已填：库显示名 → 库 ID
    if (libId != null) {
        confirmResolved(sourceManager, type, toCfg(config, libId, label))
        onSaved()
        return null
    }
    // The returned Job is not awaited here, so onSaved runs later on the main thread.
    return application.container.appScope.launch {
        resolveLibraryAndSave(toServerConfig, config, sourceManager, type, libIdByName, toCfg, label, path, onSaved)
    }
}
