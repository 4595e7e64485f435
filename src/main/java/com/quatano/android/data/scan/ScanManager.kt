package com.quatano.android.data.scan

import android.util.Log

import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.metadata.BatchQuery
import com.quatano.android.data.metadata.FileNameParser
import com.quatano.android.data.metadata.QuotaExhaustedException
import com.quatano.android.data.metadata.ScraperResult
import com.quatano.android.data.metadata.TmdbScraper
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.toEntity
import com.quatano.android.data.repository.VideoRepository
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry
import com.quatano.android.protocol.clouddrive.CloudDriveAdapter
import com.quatano.android.protocol.clouddrive.CloudDriveEntry
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.impl.HwDriveService
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.ServerConfig

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Media library scanning:
 *
 *  - [scanLocal]  — wipe local rows, re-scan local files and enrich them.
 *  - [scanServer] — wipe rows for one media-server source and re-fetch the
 *                   movies of each of its libraries.
 *  - [scanProtocol] / [scanHwDrive] / [scanCloudDrive] — rebuild the rows of
 *                   one remote source.
 *
 * Every scan keeps the watch progress of items that are still present.
 *
 * [scanStatus] is a live, human-readable status line that scan methods update
 * as they run.
 */
class ScanManager(
    private val localScanner: LocalFileScanner,
    internal val repository: VideoRepository,
    private val tmdb: TmdbScraper? = null,
    private val thumbnailGenerator: ThumbnailGenerator? = null
) {
    private val _scanStatus = MutableStateFlow("")
    val scanStatus: StateFlow<String> = _scanStatus.asStateFlow()

    /**
     * Latch set when a scrape batch hits the API quota. Cleared only by
     * [resetScrapeQuotaLatch].
     */
    private val _scrapeQuotaExhausted = MutableStateFlow(false)
    val scrapeQuotaExhausted: StateFlow<Boolean> = _scrapeQuotaExhausted.asStateFlow()

    /** Re-arm batch scrapers after the user deliberately resumes scraping. */
    fun resetScrapeQuotaLatch() {
        _scrapeQuotaExhausted.value = false
    }

    internal fun status(msg: String) {
        if (_scanStatus.value != msg) _scanStatus.value = msg
    }

    suspend fun scanLocal(): Int {
        val sid = "local"
        return preserveProgressAcrossRescan(sid) {
            status("正在扫描本地视频...")
            // Rows are cleared before the scan starts. The progress snapshot was already taken by
            // the wrapper.
            repository.clearLocal()
            val scanned = localScanner.scan()
            status("正在扫描本地视频，共 ${scanned.size} 部，开始刮削元数据...")
            val enriched = enrichEntities(scanned)
            // 对仍没有海报的本地条目生成缩略图作海报。
            val withThumbs = thumbnailGenerator?.let { fillLocalThumbnails(enriched, it) } ?: enriched
            status("本地视频扫描完成：${withThumbs.size} 部")
            // Rows are written only after enrichment and thumbnails are done, so partial metadata
            // is never stored.
            for (ent in withThumbs) repository.upsert(ent)
            withThumbs.size
        }
    }

    suspend fun scanServer(
        client: MediaServerClient,
        config: ServerConfig,
        sourceId: String,
    ): Int {
        return preserveProgressAcrossRescan(sourceId) {
            val name = serverLabel(client)
            android.util.Log.d(
                "AVScan",
                "scanServer start sourceId=$sourceId baseUrl=${config.baseUrl} lib=${config.libraryId} client=${client.javaClass.simpleName}"
            )
            status("正在扫描 $name 媒体库...")
            repository.clearServer(sourceId)
            // Walk every library that has both an id and a name. Each category
            // is namespaced per library: `<server>/<library>/电影`.
            val views = client.getLibraryViews(config).getOrElse { emptyList() }
            val libraries = views.filter { it.id.isNotBlank() && it.name.isNotBlank() }
            // Resolve libs to (id, readable name). Without usable libraries,
            // fall back to config.libraryId, or to "" when that is blank too.
            val libs: List<Pair<String, String>> =
                if (libraries.isNotEmpty()) libraries.map { it.id to it.name }
                else if (config.libraryId.isNotBlank()) listOf(config.libraryId to "")
                else listOf("" to "")
            // A failing library is logged and skipped so the other libraries
            // still ingest. Only when nothing was written at all is the first
            // error rethrown.
            var total = 0
            var firstError: Exception? = null
            for ((libId, libName) in libs) {
                if (libName.isNotBlank()) status("正在扫描 $name · $libName ...")
                try {
                    val movies = client.getMovies(config, libId)
                    android.util.Log.d(
                        "AVScan",
                        "scanServer getMovies lib='$libName' returned ${movies.size} items sourceId=$sourceId"
                    )
                    // Example: library "Films" on server "S" gives "S/Films/电影". Without a library
                    // name it is "S/电影".
                    val category = if (libName.isNotBlank()) "$name/$libName/电影"
                        else "$name/电影"
                    val written = movies.map { it.toEntity().copy(category = category, sourceId = sourceId) }
                    for (e in written) repository.upsert(e)
                    total += written.size
                } catch (e: Exception) {
                    android.util.Log.e("AVScan",
                        "scanServer getMovies FAILED lib='$libName' sourceId=$sourceId", e)
                    if (firstError == null) firstError = e
                }
            }
            // A run where every library succeeds but returns nothing still returns 0 normally. The
            // error is rethrown only when something failed and nothing at all was written.
            if (total == 0) firstError?.let { throw it }
            android.util.Log.d("AVScan", "scanServer written $total entities sourceId=$sourceId (${libs.size} libs)")
            status("媒体库扫描完成：共 $total 部")
            total
        }
    }

    /**
     * Rebuild the rows of the protocol source [config] by walking it through
     * [service]. [videoSrcFor] mints each playable URL.
     */
    suspend fun scanProtocol(
        service: ProtocolService,
        config: ProtocolSourceConfig,
        videoSrcFor: (RemoteEntry, relPath: String) -> String
    ): Int = preserveProgressAcrossRescan(config.sourceId) {
        scanProtocolSource(config, service, videoSrcFor)
    }

    /**
     * Rebuild the rows of the HwDrive source [config] through [service].
     */
    suspend fun scanHwDrive(
        service: HwDriveService,
        config: ProtocolSourceConfig,
        videoSrcFor: (RemoteEntry, relPath: String) -> String
    ): Int = preserveProgressAcrossRescan(config.sourceId) {
        scanHwDriveBlock(config, service, videoSrcFor)
    }

    /**
     * Rebuild the rows of the cloud-drive source [config], listing it via
     * [adapter] within [session].
     */
    suspend fun scanCloudDrive(
        adapter: CloudDriveAdapter,
        session: CloudDriveSession,
        config: ProtocolSourceConfig,
        videoSrcFor: (CloudDriveEntry, relPath: String) -> String
    ): Int = preserveProgressAcrossRescan(config.sourceId) {
        scanCloudDriveBlock(config, adapter, session, videoSrcFor)
    }

    /**
     * Wrap a destructive rescan so playback progress survives it for items that
     * are still present.
     *
     * Before [rebuild] runs we snapshot the source's rows that have watch
     * progress (rows with progress ≤ 0 carry no signal), run the rebuild, then
     * match the old positions back onto the freshly-scanned rows by identity
     * (douban id → video source → file path). Rows for files that are gone
     * produce no match. Failing to read the snapshots never fails the scan.
     */
    private suspend fun <T> preserveProgressAcrossRescan(
        sourceId: String,
        rebuild: suspend () -> T
    ): T = run {
        // Snapshot rows with recorded progress.
        val saved = runCatching {
            // The snapshot must be read before rebuild() runs, because every rebuild wipes this
            // source's rows first. first() takes only the current list from the flow.
            repository.observeBySourceId(sourceId).first().filter { it.progress > 0L }
        }.getOrDefault(emptyList())

        val result = rebuild()

        // With nothing saved there is nothing to restore, so the second read is skipped.
        // return@run leaves the run block with the rebuild's result.
        if (saved.isEmpty()) return@run result

        val now = runCatching {
            repository.observeBySourceId(sourceId).first()
        }.getOrDefault(emptyList())

        var restored = 0
        for (old in saved) {
            // Only the first matching new row is used. If several saved rows match the same new
            // row, each one upserts it and the last one wins.
            val match = now.firstOrNull { isSameMovie(it, old) } ?: continue
            // Prefer the new row's duration, but fall back to the old one so
            // the progress keeps a denominator.
            val newDuration = if (match.duration > 0L) match.duration else old.duration
            val updated = match.copy(
                progress = old.progress,
                duration = newDuration,
                playerEngine = old.playerEngine,
                lastWatchedAt = old.lastWatchedAt
            )
            repository.upsert(updated)
            // A blank doubanId is never passed on, so an empty id is never used as a key.
            if (match.doubanId.isNotBlank()) {
                repository.updateProgressByDoubanId(match.doubanId, old.progress, old.lastWatchedAt)
            }
            restored++
        }
        android.util.Log.d(
            "AVScan",
            "rescan progress restored $restored/${saved.size} rows sourceId=$sourceId"
        )
        result
    }

    private fun isSameMovie(a: VideoEntity, b: VideoEntity): Boolean {
        // Each key counts only when it is non-blank, so two rows with empty ids never match. Keys
        // are tried in order: doubanId, then videoSrc, then filePath.
        if (a.doubanId.isNotBlank() && a.doubanId == b.doubanId) return true
        if (a.videoSrc.isNotBlank() && a.videoSrc == b.videoSrc) return true
        if (a.filePath.isNotBlank() && a.filePath == b.filePath) return true
        return false
    }

    internal suspend fun collectCloud(
        adapter: CloudDriveAdapter,
        session: CloudDriveSession,
        folderId: String,
        files: MutableList<CloudDriveEntry>,
        depth: Int,
        maxDepth: Int
    ) {
        // depth counts how many directory levels have been descended.
        if (depth > maxDepth) return
        // A null listing skips that folder without failing the walk.
        val entries = adapter.listDir(session, folderId) ?: return
        for (e in entries) {
            if (e.isDirectory) {
                collectCloud(adapter, session, e.id, files, depth + 1, maxDepth)
            } else if (adapter.isVideoFile(e.name)) {
                files.add(e)
                status("正在扫描 ${adapter.displayName} 目录，已找到 ${files.size} 部...")
            }
        }
    }

    /**
     * 对没有封面（[VideoEntity.poster] 为空）的本地条目生成缩略图，回填为海报。
     * 结果按 videoSrc 映射回各条目。
     */
    private suspend fun fillLocalThumbnails(
        entities: List<VideoEntity>,
        thumbnail: ThumbnailGenerator
    ): List<VideoEntity> {
        // Only rows from the "local" source with a blank poster get a thumbnail.
        val needThumb = entities.filter { it.poster.isBlank() && it.sourceId == "local" }
        if (needThumb.isEmpty()) return entities
        val posters = ConcurrentHashMap<String, String>() // videoSrc -> poster path/uri
        val sem = Semaphore(2) // 最多 2 路并发生成缩略图
        coroutineScope {
            needThumb.map { ent ->
                launch {
                    sem.withPermit {
                        // A failure or a null result leaves that row's poster blank, and the other
                        // rows still run.
                        val uri = runCatching {
                            thumbnail.generate(ent.videoSrc)
                        }.getOrNull()
                        if (uri != null) posters[ent.videoSrc] = uri
                    }
                }
            }.forEach { it.join() }
        }
        if (posters.isEmpty()) return entities
        // Posters are mapped back by videoSrc, so every blank-poster row with that videoSrc gets
        // the thumbnail.
        return entities.map { e ->
            if (e.poster.isBlank()) {
                val p = posters[e.videoSrc]
                if (p != null) e.copy(poster = p) else e
            } else e
        }
    }

    /**
     * Layer TMDB metadata on top of [entities] (poster / title / year /
     * rating / overview / cast / category …) using batched searches. Rows
     * without a match are returned unchanged. When the quota runs out the
     * [scrapeQuotaExhausted] latch is set and no further batch is sent.
     */
    internal suspend fun enrichEntities(entities: List<VideoEntity>): List<VideoEntity> {
        val tmdb = this.tmdb
        android.util.Log.d("tmdbtest", "enrich enter entities=${entities.size}")
        // An empty list, a missing scraper or a disabled scraper returns the input list as it is.
        if (entities.isEmpty() || tmdb == null || !tmdb.enabled) {
            android.util.Log.d("tmdbtest",
                "tmdb enrich SKIP entities=${entities.size} null=${tmdb == null} enabled=${tmdb?.enabled}")
            return entities
        }

        // Each title goes through FileNameParser to build a cleaned search
        // query, tagged with the row's videoSrc.
        val queries = entities.mapNotNull { ent ->
            buildBatchQuery(ent.title)?.copy(vid = ent.videoSrc)
        }
        if (queries.isEmpty()) {
            android.util.Log.d("tmdbtest",
                "tmdb enrich SKIP empty-queries entities=${entities.size} sample='${entities.firstOrNull()?.title}'")
            return entities
        }
        android.util.Log.d("tmdbtest",
            "tmdb enrich ${queries.size}/${entities.size} entities")
        status("正在刮削元数据（${entities.size} 部）...")
        val scraperResults = try {
            // The map is mutable so retry results can be merged into it. It is keyed by vid, which
            // is the row's videoSrc, so rows sharing a videoSrc share one result.
            tmdb.batchSearchAll(queries).toMutableMap()
        } catch (e: QuotaExhaustedException) {
            // Quota hit: latch so no further batch is sent and keep the
            // entities unchanged.
            android.util.Log.w("tmdbtest", "tmdb enrich quota exhausted: ${e.message}")
            // The status line is cleared and the entities come back unenriched. scanLocal still
            // goes on to thumbnails and upserts.
            _scrapeQuotaExhausted.value = true
            status("")
            return entities
        }
        android.util.Log.d("tmdbtest",
            "tmdb enrich batchSearchAll ok=${scraperResults.values.count { it != null }}/${queries.size}")
        // Retry the missed queries with a plural-looking trailing "s" rewritten
        // as a possessive ("Sonics" → "Sonic's").
        val missed = queries.filter { scraperResults[it.vid] == null }
        val rerunNeeded = missed.mapNotNull { q ->
            val base = Regex("""\b(\w{2,})s\b""").replace(q.q) { m ->
                "${m.groupValues[1]}'s"
            }
            // A query the regex leaves unchanged is not retried.
            if (base != q.q) q.copy(q = base) else null
        }
        if (rerunNeeded.isNotEmpty()) {
            val retryResults = try {
                tmdb.batchSearchAll(rerunNeeded)
            } catch (e: QuotaExhaustedException) {
                // Keep the first-pass results and drop the retry contribution.
                android.util.Log.w("tmdbtest", "tmdb enrich retry quota exhausted: ${e.message}")
                _scrapeQuotaExhausted.value = true
                emptyMap<String, ScraperResult?>()
            }
            // Retry hits only fill gaps left by the first pass. A null retry result leaves the
            // entry unmatched.
            for ((vid, r) in retryResults) {
                if (r != null) {
                    scraperResults[vid] = r
                }
            }
        }

        // Fetch posters for the matched entities, at most 5 at a time,
        // keyed by videoSrc.
        val posters = ConcurrentHashMap<String, String>() // videoSrc -> poster URI
        // Poster downloads run at most five at a time. A failed, null or blank download keeps the
        // row's old poster.
        val sem = Semaphore(5)
        coroutineScope {
            entities
                .mapNotNull { ent ->
                    val result = scraperResults[ent.videoSrc] ?: return@mapNotNull null
                    ent to result
                }
                .map { (ent, result) ->
                    launch {
                        sem.withPermit {
                            val poster = runCatching { tmdb.downloadPoster(result.posterPath, ent.videoSrc) }.getOrNull()
                            if (!poster.isNullOrBlank()) posters[ent.videoSrc] = poster
                        }
                    }
                }
                .forEach { it.join() }
        }

        // genres, directors, writers and actors always come from the match, even when blank. The
        // other fields fall back to the row's own values.
        return entities.map { ent ->
            val r = scraperResults[ent.videoSrc] ?: return@map ent
            // A tmdbId of zero or less keeps the row's existing tmdbId.
            val tmdbId = if (r.tmdbId > 0) r.tmdbId.toString() else ent.tmdbId
            ent.copy(
                title = r.title.ifBlank { ent.title },
                poster = posters[ent.videoSrc] ?: ent.poster,
                category = if (ent.category.isNotBlank()) {
                    // Keep the source prefix and swap the tail to reflect
                    // movie vs TV.
                    val prefix = ent.category.substringBefore('/')
                    prefix + (if (r.isTv()) "/电视剧" else "/电影")
                } else ent.category,
                videoType = if (r.isTv()) "tv" else ent.videoType,
                year = r.year.ifBlank { ent.year },
                rating = if (r.rating > 0) "%.1f".format(Locale.US, r.rating) else ent.rating,
                overview = r.overview.ifBlank { ent.overview },
                genres = r.genres,
                directors = r.directors,
                actors = r.cast.joinToString(",") { it.name },
                doubanId = r.imdbId.ifBlank { ent.doubanId },
                writers = r.writers,
                rated = r.rated.ifBlank { ent.rated },
                nameEn = r.titleEn.ifBlank { ent.nameEn },
                tmdbId = tmdbId,
                // Prefer the file's own duration; fall back to the TMDB runtime.
                duration = if (ent.duration > 0) ent.duration else r.runtimeMinutes * 60_000L,
                // TMDB per-role person profiles, unless none were returned.
                personsJson = TmdbScraper.personsJsonOf(r).ifBlank { ent.personsJson },
            )
        }
    }
    /**
     * Build a [BatchQuery] for one video name via [FileNameParser.parse] and
     * [FileNameParser.generateSearchQuery]. Returns null for blank or too short
     * queries so callers can `mapNotNull`.
     */
    private fun buildBatchQuery(rawTitle: String): BatchQuery? {
        val info = FileNameParser.parse(rawTitle)
        val cleaned = FileNameParser.generateSearchQuery(info)
        // Queries of two characters or fewer are rejected, so a cleaned title like "Up" is never
        // searched.
        if (cleaned.isBlank() || cleaned.length <= 2) return null
        return BatchQuery(
            q = cleaned,
            y = info.year.ifBlank { null },
            type = if (info.isTv) "tv" else null,
        )
    }

    private fun serverLabel(client: MediaServerClient): String {
        return runCatching {
            // valueOf throws for a type name that has no MediaSourceType entry. In that case the
            // client's class name is used as the label.
            MediaSourceType.valueOf(client.type.name).label
        }.getOrDefault(client.javaClass.simpleName)
    }
    internal suspend fun collect(
        service: ProtocolService,
        dir: String,
        out: MutableList<RemoteEntry>,
        depth: Int,
        maxDepth: Int,
        label: String,
    ) {
        // maxDepth is inclusive. The directory at depth == maxDepth is still listed, but none of
        // its subdirectories are.
        if (depth > maxDepth) return
        val entries = service.list(dir)
        android.util.Log.v("AVScan", "list dir='$dir' -> ${entries.size} entries (depth=$depth)")
        for (e in entries) {
            // Names starting with "." or "$" are skipped, both files and directories.
            if (e.name.startsWith(".") || e.name.startsWith("$")) continue
            // Directory names are upper-cased before the SKIP_DIRS lookup.
            if (e.isDir && e.name.uppercase() in SKIP_DIRS) continue
            // Paths stay relative. For example, listing the root "" gives "a.mkv", and listing "x"
            // gives "x/a.mkv".
            val path = if (dir.isEmpty()) e.name else "$dir/${e.name}"
            if (e.isDir) {
                collect(service, path, out, depth + 1, maxDepth, label)
            } else {
                // The extension is lower-cased and has no dot. A name without a dot gives "",
                // which never matches.
                val ext = e.name.substringAfterLast('.', "").lowercase()
                if (ext in VIDEO_EXTS) {
                    // The stored entry carries the relative path built here rather than the
                    // listing's own path.
                    out += e.copy(path = path)
                    status("正在扫描 $label 目录，已找到 ${out.size} 部...")
                }
            }
        }
    }

    private companion object {
        /** NAS 与系统目录（大写），协议扫描时跳过。 */
        val SKIP_DIRS = setOf("@EADIR", "#RECYCLE", "@RECYCLE", "#SNAPSHOT", "SYSTEM VOLUME INFORMATION", "LOST+FOUND")
        val VIDEO_EXTS = LocalFileScanner.VIDEO_EXTENSIONS
    }
}
