package com.quatano.android.data.metadata

import com.quatano.android.data.db.VideoEntity

object VideoGroupUtil {

    private fun groupHasServerSource(files: List<VideoEntity>): Boolean {
        return files.any { entity ->
            entity.category?.let { category ->
                category.startsWith("Emby") || category.startsWith("Jellyfin") || category.startsWith("Plex")
            } == true
        }
    }

    /**
     * Groups videos that represent the same movie/TV show into [VideoGroup]s.
     *
     * Videos are keyed by doubanId, falling back to the title. Groups without a
     * server source are merged when one group's key, title or nameEn matches a
     * key, title or nameEn of another; tt-prefixed keys are preferred as the
     * merge target.
     *
     * Each group contains all individual video files for the same piece of content.
     */
    fun groupVideosByMovie(videos: List<VideoEntity>): List<VideoGroup> {
        // LinkedHashMap keeps first-seen key order, so the groups come out in input order. Videos
        // with blank doubanId and title all share the placeholder key.
        val byImdb = videos.groupByTo(LinkedHashMap<String, MutableList<VideoEntity>>()) { entity ->
            entity.doubanId.ifBlank { entity.title }.ifBlank { "未知" }
        }

        val imdbMerge = mutableMapOf<String, String>()
        val imdbKeys = byImdb.keys.toList()

        for (i in imdbKeys.indices) {
            val imdbA = imdbKeys[i]
            if (imdbMerge.containsKey(imdbA)) continue
            val videosA = byImdb[imdbA] ?: continue
            if (videosA.isEmpty()) continue
            // Groups with any file whose category starts with Emby, Jellyfin or Plex never take
            // part in merging, on either side.
            if (groupHasServerSource(videosA)) continue

            val namesA = mutableSetOf<String>()
            namesA.add(imdbA)
            for (entity in videosA) {
                if (!entity.title.isNullOrBlank() && entity.title != imdbA) {
                    namesA.add(entity.title)
                }
                if (entity.nameEn.isNotBlank()) {
                    namesA.add(entity.nameEn)
                }
            }

            for (j in imdbKeys.indices) {
                if (i == j) continue
                val imdbB = imdbKeys[j]
                // A key already recorded as a merge source is skipped, so each source maps to
                // exactly one target.
                if (imdbMerge.containsKey(imdbB)) continue
                val videosB = byImdb[imdbB] ?: continue
                if (videosB.isEmpty()) continue
                if (groupHasServerSource(videosB)) continue

                val sameContent = imdbB in namesA || videosB.any { vb ->
                    (vb.nameEn.isNotBlank() && vb.nameEn in namesA) ||
                    (!vb.title.isNullOrBlank() && vb.title in namesA)
                }

                if (sameContent) {
                    // A tt-prefixed key wins as the target. If neither or both keys have the
                    // prefix, the outer key imdbA is the target.
                    var target = if (imdbA.startsWith("tt")) imdbA else {
                        if (imdbB.startsWith("tt")) imdbB else imdbA
                    }
                    val source = if (target == imdbA) imdbB else imdbA
                    if (target != source) {
                        // Follow existing merges to the final target; skip if it leads back to the source
                        while (imdbMerge.containsKey(target)) {
                            target = imdbMerge.getValue(target)
                        }
                        if (target != source) {
                            imdbMerge[source] = target
                        }
                    }
                }
            }
        }

        // Resolve merge chains and apply merges
        for ((source, _) in imdbMerge) {
            var target = imdbMerge.getValue(source)
            // Chains are resolved again here because later merges can redirect a target. For a→b
            // and b→c, a's videos land in c.
            while (target in imdbMerge) {
                target = imdbMerge.getValue(target)
            }
            val videosSource = byImdb[source]
            val videosTarget = if (target != source) byImdb[target] else null
            if (videosSource != null && videosTarget != null) {
                videosTarget.addAll(videosSource)
                byImdb.remove(source)
            }
        }

        // The reduce always has a non-empty list, because groupBy only creates keys that have
        // entries and merging only adds files. On ties, the earlier file stays main.
        return byImdb.map { (_, files) ->
            val main = files.reduce { best, entity ->
                when {
                    // Prefer entry with richer metadata
                    entity.poster.isNotBlank() && best.poster.isBlank() -> entity
                    entity.overview.isNotBlank() && best.overview.isBlank() &&
                        (entity.poster.isNotBlank() || best.poster.isBlank()) -> entity
                    else -> best
                }
            }.let { m -> m.copy(addedTime = files.minOf { f -> f.addedTime }) }
            VideoGroup(main, files)
        }
    }

    /**
     * Returns the flat list of main videos (one per group).
     */
    fun mainVideos(videos: List<VideoEntity>): List<VideoEntity> {
        return groupVideosByMovie(videos).map { it.mainVideo }
    }
}
