package com.quatano.android.data.source

import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.model.VideoSource

/** The local source followed by the sources of the server and protocol configs. */
fun combineSources(
    serverConfigs: List<ServerSourceConfig>,
    protocolConfigs: List<ProtocolSourceConfig>,
): List<VideoSource> =
    listOf(SourceManager.SOURCE_LOCAL) +
        serverConfigs.map { it.toVideoSource() } +
        protocolConfigs.map { it.toVideoSource() }
