/*
 * Downloads one poster while holding a permit from a shared semaphore, so that semaphore limits
 * how many downloads run at once.
 */
package com.quatano.android.data.scan

import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.metadata.ScraperResult
import com.quatano.android.data.metadata.TmdbScraper
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap

internal suspend fun enrichPoster(
    semaphore: Semaphore,
    scraper: TmdbScraper,
    result: ScraperResult,
    entity: VideoEntity,
    posterPaths: ConcurrentHashMap<String, String>,
) {
    semaphore.withPermit {
        // When downloadPoster returns null, the map is left unchanged. Otherwise the local path is
        // stored under the entity's videoSrc.
        scraper.downloadPoster(result.posterPath, entity.videoSrc)?.let { path ->
            posterPaths[entity.videoSrc] = path
        }
    }
}
