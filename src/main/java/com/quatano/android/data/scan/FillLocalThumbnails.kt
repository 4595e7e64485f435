/*
 * Launches one IO coroutine for each entity in missing, and each one generates a thumbnail through
 * fillThumbnail. The function returns once all coroutines are launched, and the work finishes as
 * children of the receiver scope.
 */
package com.quatano.android.data.scan

import com.quatano.android.data.db.VideoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.ConcurrentHashMap

private suspend fun CoroutineScope.fillLocalThumbnails(
    missing: List<VideoEntity>,
    semaphore: Semaphore,
    generator: ThumbnailGenerator,
    paths: ConcurrentHashMap<String, String>,
) {
    missing.forEach { entity ->
        launch(Dispatchers.IO) { fillThumbnail(semaphore, generator, entity, paths) }
    }
}
