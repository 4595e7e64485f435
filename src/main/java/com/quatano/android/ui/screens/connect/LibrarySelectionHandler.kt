/*
 * Wraps the connection screen's state and callbacks into a two-argument function object. A caller
 * passes only a (config, name) pair, and it is routed through handleLibrarySelection with every
 * captured value in the order that function expects.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.source.SourceManager
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig

/**
 * Captures the screen state and forwards a (config, name) selection to handleLibrarySelection.
 */
class LibrarySelectionHandler(
    val libIdByName: SnapshotStateMap<String, String>,
    val sourceManager: SourceManager,
    val type: MediaServerType,
    val toCfg: (Map<String, String>, String, String) -> ServerSourceConfig,
    val onSaved: () -> Unit,
    val application: AVPlayerApplication,
    val toServerConfig: (Map<String, String>) -> ServerConfig
) : (Map<String, String>, String) -> Any? {
    /**
     * Returns null when the name is blank or the library ID is already cached, and otherwise
     * returns the Job of the background lookup.
     */
    override fun invoke(config: Map<String, String>, name: String): Any? {
        return handleLibrarySelection(
            libIdByName,
            sourceManager,
            type,
            toCfg,
            onSaved,
            application,
            toServerConfig,
            config,
            name
        )
    }
}
