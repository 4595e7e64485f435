/*
 * Starts one IO coroutine for each entity whose scraped result has a non-blank poster path. Each
 * coroutine downloads the poster through enrichPoster, sharing one semaphore and one concurrent
 * map keyed by videoSrc.
 */
package com.quatano.android.data.scan

import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.metadata.ScraperResult
import com.quatano.android.data.metadata.TmdbScraper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.ConcurrentHashMap

private suspend fun CoroutineScope.enrichEntities(
    entities: List<VideoEntity>,
    results: Map<String, ScraperResult>,
    semaphore: Semaphore,
    scraper: TmdbScraper,
    posterPaths: ConcurrentHashMap<String, String>,
) {
    entities.forEach { entity ->
        val result = results[entity.videoSrc] ?: return@forEach
        // An entity with no result for its videoSrc, or with a blank poster path, gets no download
        // and no map entry.
        if (result.posterPath.isBlank()) return@forEach
        // The function returns once every coroutine is launched, and the downloads finish as
        // children of the receiver scope.
        launch(Dispatchers.IO) {
            enrichPoster(semaphore, scraper, result, entity, posterPaths)
        }
    }
}
