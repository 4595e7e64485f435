package com.quatano.android.data.scan

import android.util.Log
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.protocol.RemoteEntry
import com.quatano.android.protocol.impl.HwDriveService

/**
 * Scan body for the Huawei cloud drive (ScanManager.scanHwDrive): lists the
 * files below the root recursively, replaces this source's stored videos with
 * the enriched entities and returns how many were written.
 */
internal suspend fun ScanManager.scanHwDriveBlock(
    config: ProtocolSourceConfig,
    service: HwDriveService,
    videoSrcFor: (RemoteEntry, String) -> String,
): Int {
    // The drive config takes its API base URL from config.host and its expiry from
    // config.expiresAt.
    val hwConfig = HwDriveService.Config(
        clientId = config.clientId,
        clientSecret = config.clientSecret,
        redirectUri = config.redirectUri,
        baseUrl = config.host,
        accessToken = config.accessToken,
        refreshToken = config.refreshToken,
        expiresAt = config.expiresAt,
        rootPath = config.rootPath,
    )
    Log.d("AVScan", "scanHwDrive start sourceId=${config.sourceId} root=${config.rootPath}")
    status("正在扫描 华为云盘 ...")
    // The exception is logged and rethrown, so a failed listing reaches the caller before
    // clearServer and this source's stored videos stay in place.
    val listed = try {
        service.scanRecursive(hwConfig, config.rootPath)
    } catch (e: Exception) {
        Log.e("AVScan", "scanHwDrive collect FAILED sourceId=${config.sourceId}", e)
        throw e
    }
    // Directories are dropped. The entry's path field carries the drive's file id, so filePath and
    // videoSrc below are keyed by id, not by a path.
    val videos = listed
        .filter { !it.isDirectory }
        .map { RemoteEntry(name = it.name, path = it.id, isDir = false, size = it.size) }
    Log.d("AVScan", "scanHwDrive collected ${videos.size} videos sourceId=${config.sourceId}")
    status("正在扫描 华为云盘，已找到 ${videos.size} 部，开始刮削元数据...")
    repository.clearServer(config.sourceId)

    val entities = videos.map { entry ->
        // For "a.b.MP4" the title is "a.b". A dotless name keeps its full name
        // as title.
        VideoEntity(
            title = entry.name.substringBeforeLast('.'),
            poster = "",
            filePath = entry.path,
            videoSrc = videoSrcFor(entry, entry.path),
            size = entry.size,
            category = "${config.mediaType.label}/电影",
            isServer = true,
            sourceId = config.sourceId,
        )
    }
    val enriched = enrichEntities(entities)
    enriched.forEach { repository.upsert(it) }
    Log.d("AVScan", "scanHwDrive written ${enriched.size} entities sourceId=${config.sourceId}")
    return enriched.size
}
