/*
 * Scans a remote protocol source and rebuilds its video rows, returning how many were written. It
 * connects with the config's credentials, then collects media entries recursively from the root,
 * down to a depth of 6. Only after collection succeeds does it clear the source's old rows. It
 * then maps each entry to a server VideoEntity, enriches the list and upserts each result.
 */
package com.quatano.android.data.scan

import android.util.Log
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry

/** 扫描协议源目录，刮削元数据后写入数据库，返回写入条数。 */
internal suspend fun ScanManager.scanProtocolSource(
    config: ProtocolSourceConfig,
    service: ProtocolService,
    videoSrcFor: (RemoteEntry, String) -> String,
): Int {
    val sid = config.sourceId
    val type = config.mediaType
    val host = config.host
    val port = config.port
    val root = config.rootPath
    Log.d("AVScan", "scanProtocol start sourceId=$sid type=$type host=$host:$port root=$root")
    status("正在扫描 ${type.label} 目录...")
    // getOrThrow makes a failed connection end the scan before any existing rows are touched.
    service.connect(host, port, config.user, config.pass, root).getOrThrow()
    Log.d("AVScan", "scanProtocol connect OK sourceId=$sid")
    val found = mutableListOf<RemoteEntry>()
    try {
        collect(service, "", found, depth = 0, maxDepth = 6, label = type.label)
    } catch (e: Exception) {
        Log.e("AVScan", "scanProtocol collect FAILED sourceId=$sid", e)
        // Rethrowing stops the scan here, so a failed listing leaves the source's previous rows in
        // place.
        throw e
    }
    Log.d("AVScan", "scanProtocol collect found ${found.size} media files sourceId=$sid")
    status("正在扫描 ${type.label}，已找到 ${found.size} 部，开始刮削元数据...")
    repository.clearServer(sid)
    // The title is the file name without its last extension: "Movie.2020.mkv" becomes
    // "Movie.2020", and a name with no dot stays whole.
    val entities = found.map { e ->
        VideoEntity(
            title = e.name.substringBeforeLast('.'),
            poster = "",
            filePath = e.path,
            videoSrc = videoSrcFor(e, e.path),
            size = e.size,
            category = "${type.label}/电影",
            isServer = true,
            sourceId = sid,
        )
    }
    val enriched = enrichEntities(entities)
    enriched.forEach { repository.upsert(it) }
    Log.d("AVScan", "scanProtocol written ${enriched.size} entities sourceId=$sid")
    return enriched.size
}
