/*
 * Generates one thumbnail while holding a semaphore permit and stores its path under videoSrc. A
 * null result from generate adds nothing to the map.
 */
package com.quatano.android.data.scan

import com.quatano.android.data.db.VideoEntity
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap

internal suspend fun fillThumbnail(
    semaphore: Semaphore,
    generator: ThumbnailGenerator,
    entity: VideoEntity,
    paths: ConcurrentHashMap<String, String>,
) {
    semaphore.withPermit {
        generator.generate(entity.videoSrc)?.let { paths[entity.videoSrc] = it }
    }
}
