/*
 * Keeps per-content subtitle caches in app-private storage, one directory per 16-hex content key
 * under ai_subtitles, holding a task.json record, SRT files, an audio wav and a work folder. The
 * path helpers only build File objects; nothing is created on disk until writeTaskJson or
 * writeCloudEntry calls mkdirs. task.json is the shared state: writeCloudEntry merges into it,
 * ranksOf and sourceOf read it, and cleanupStaleWork uses its stage to decide what to delete.
 * contentKeyFor in the companion hashes the best available identifier into the key that every
 * other method expects.
 */
package com.quatano.android.common.utils.aisubtitle

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 字幕缓存后端：文件系统实现（Android filesDir）。
 *   <filesDir>/ai_subtitles/<contentKey>/
 *     ├── task.json        # 任务元数据（进度、模型档次、来源）
 *     ├── original.srt     # 原文 SRT
 *     ├── chinese.srt      # 译文 SRT
 *     ├── bilingual.srt    # 合并 SRT
 *     ├── audio.wav        # 音频 wav
 *     └── work/            # 临时目录 - 完成后可清理
 */
class SubtitleCacheStore(private val context: Context) {

    /**
     * Evaluated on every access, so it follows context.filesDir rather than capturing it once; the
     * directory may not exist yet, and the listing methods then see null from listFiles.
     */
    val root: File get() = File(context.filesDir, "ai_subtitles")

    fun dirFor(contentKey: String): File = File(root, contentKey)

    fun taskFile(contentKey: String): File = File(dirFor(contentKey), "task.json")
    fun originalSrt(contentKey: String): File = File(dirFor(contentKey), "original.srt")
    fun chineseSrt(contentKey: String): File = File(dirFor(contentKey), "chinese.srt")
    fun bilingualSrt(contentKey: String): File = File(dirFor(contentKey), "bilingual.srt")
    fun workDir(contentKey: String): File = File(dirFor(contentKey), "work")

    /**
     * 某个内容的音频 wav；保留数量由 [pruneAudioWavs] 控制，超出时删最旧。
     */
    fun audioWav(contentKey: String): File = File(dirFor(contentKey), "audio.wav")

    /**
     * 清理旧的 audio.wav（连同 [keepKey] 在内只保留最近 [keep] 个）。
     * 跳过指定 [keepKey]（刚生成的）。
     */
    fun pruneAudioWavs(keepKey: String, keep: Int = 3) {
        try {
            // Candidates are every other valid key whose audio.wav exists and is non-empty, sorted
            // oldest first by modification time.
            val entries = listContentKeys()
                .filter { it != keepKey }
                .map { it to audioWav(it) }
                .filter { it.second.isFile && it.second.length() > 0L }
                .sortedBy { it.second.lastModified() }
            // keepKey counts as one kept slot whether or not its wav exists, so only keep - 1
            // others survive: with keep = 3 and five other wavs, toDelete = 5 - 2 = 3 and the
            // three oldest go, leaving the two newest.
            val toDelete = entries.size - (keep - 1)
            if (toDelete <= 0) return
            for (i in 0 until toDelete) {
                // A failed delete is ignored per file, so the remaining oldest entries are still
                // attempted.
                runCatching { entries[i].second.delete() }
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /** 列出缓存目录下所有非空字幕文件。chinese 优先，original 次之。 */
    fun cachedSrtFiles(contentKey: String): List<File> {
        val dir = dirFor(contentKey)
        if (!dir.isDirectory) return emptyList()
        // The list order is the priority order, chinese.srt before original.srt; zero-length files
        // are dropped, so an empty list means no usable subtitle.
        return listOf(
            chineseSrt(contentKey),
            originalSrt(contentKey)
        ).filter { it.isFile && it.length() > 0L }
    }

    /** 该 contentKey 的缓存目录是否存在。*/
    fun hasEntry(contentKey: String): Boolean = dirFor(contentKey).isDirectory

    /** 列出所有本地缓存的 contentKey（仅返回 16 位 hex 目录名，不校验 task.json 是否存在）。 */
    fun listContentKeys(): List<String> {
        // listFiles returns null when root is missing or unreadable, which maps to an empty list;
        // names that do not match the 16 lowercase hex form produced by contentKeyFor are ignored.
        return root.listFiles()
            ?.filter { it.isDirectory && isValidKey(it.name) }
            ?.map { it.name }
            ?: emptyList()
    }

    /** 16 位小写 hex 校验。 */
    private fun isValidKey(name: String): Boolean =
        name.length == 16 && name.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Returns null both when task.json is absent and when its text fails to parse, so callers
     * cannot tell a corrupt record from a missing one.
     */
    fun readTaskJson(contentKey: String): JSONObject? {
        val f = taskFile(contentKey)
        if (!f.isFile) return null
        return try { JSONObject(f.readText(Charsets.UTF_8)) } catch (_: Throwable) { null }
    }

    /**
     * Writes into task.json.tmp first and then renames it over task.json; if writing the temp file
     * throws, the old task.json is untouched because the delete comes afterwards. When renameTo
     * fails, the temp content is copied over instead and the temp file removed.
     */
    fun writeTaskJson(contentKey: String, json: JSONObject) {
        val dir = dirFor(contentKey)
        runCatching { dir.mkdirs() }
        val tmp = File(dir, "task.json.tmp")
        val target = taskFile(contentKey)
        tmp.writeText(json.toString(), Charsets.UTF_8)
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    fun clearWork(contentKey: String) {
        val w = workDir(contentKey)
        if (w.isDirectory) {
            w.deleteRecursively()
        }
    }

    // —— 按 contentKey 查质量 / 来源 / 删除 ——

    /** 读取某个 contentKey 当前缓存的 (asrRank, mtRank)；无记录或尚未 done 返回 (0, 0)。 */
    fun ranksOf(contentKey: String): Pair<Int, Int> {
        // A missing record and any stage other than done both give (0, 0), which fetchBetterFor
        // treats as the lowest local quality.
        val json = readTaskJson(contentKey) ?: return 0 to 0
        val stage = json.optString(K_STAGE)
        if (stage != "done") return 0 to 0
        // asrModel is preferred, and asrModelTier is used only when asrModel is blank;
        // ModelRegistry maps the name to a rank.
        val asrModel = json.optString(K_ASR_MODEL).ifBlank { json.optString(K_ASR_TIER) }
        val asrRank = ModelRegistry.asrRank(asrModel)
        val chinese = chineseSrt(contentKey)
        // The MT rank counts only when chinese.srt has content, so a done task without a
        // translation yields (asrRank, 0).
        val mtRank = if (chinese.isFile && chinese.length() > 0L) {
            // 翻译存在；mtModel 未记录时按 "0.6b" 计
            ModelRegistry.mtRank(json.optString(K_MT_MODEL).ifBlank { "0.6b" })
        } else 0
        return asrRank to mtRank
    }

    /** 读取现有 entry 的 source（local / cloud）；无记录或为空返回 [SOURCE_LOCAL]。 */
    fun sourceOf(contentKey: String): String =
        readTaskJson(contentKey)?.optString(K_SOURCE)?.takeIf { it.isNotBlank() } ?: SOURCE_LOCAL

    /**
     * 把云端下载到的字幕直接写入本地缓存（跳过本地 ASR / MT）。
     *
     * - [contentKey] 必须来自 [contentKeyFor]（16 hex）
     * - [kind]="translation" → 写 chinese.srt
     * - 其它 [kind] → 写 original.srt
     * - 已有 task.json 会被保留并合入字段；无则新建。
     */
    fun writeCloudEntry(
        contentKey: String,
        title: String,
        kind: String,
        srt: String,
        asrLang: String,        // 检测到的 ASR 语言（非空时写入 detectedLang）
        asrModel: String,       // 非空时写入
        mtModel: String?        // 仅 translation 生效
    ) {
        val dir = dirFor(contentKey)
        runCatching { dir.mkdirs() }
        // Only one SRT is written per call; the other file, if present, is left as it was.
        val target = if (kind == "translation") chineseSrt(contentKey) else originalSrt(contentKey)
        target.writeText(srt, Charsets.UTF_8)

        // Existing fields such as an earlier mtModel survive the merge; stage is forced to done,
        // source to cloud and needsTranslation to false, even for an original-only write.
        val task = readTaskJson(contentKey) ?: JSONObject()
        task.put(K_CONTENT_KEY, contentKey)
        if (title.isNotBlank()) task.put(K_TITLE, title)
        task.put(K_STAGE, "done")
        task.put(K_SOURCE, SOURCE_CLOUD)
        if (asrModel.isNotBlank()) {
            // 两个字段都写，读取端优先 asrModel。
            task.put(K_ASR_MODEL, asrModel)
            task.put(K_ASR_TIER, asrModel)
        }
        if (kind == "translation" && !mtModel.isNullOrBlank()) task.put(K_MT_MODEL, mtModel)
        if (asrLang.isNotBlank()) task.put(K_DETECTED_LANG, asrLang)
        task.put(K_NEEDS_TRANSLATION, false)
        task.put(K_UPDATED_AT, System.currentTimeMillis())
        writeTaskJson(contentKey, task)
    }

    /** 按 contentKey 删除整个字幕缓存目录。 */
    fun deleteEntry(contentKey: String): Boolean {
        val dir = dirFor(contentKey)
        // A missing directory counts as success, so deleting the same entry twice returns true
        // both times.
        if (!dir.exists()) return true
        return dir.deleteRecursively()
    }

    /**
     * 清理残留目录，回收磁盘；返回被清理的 contentKey。
     *
     *   - 无 task.json 且无 original.srt / chinese.srt → 整目录删除
     *   - stage 为 done 或 failed                      → 删除 work 目录
     *   - 其它                                         → 跳过
     */
    fun cleanupStaleWork(): List<String> {
        val cleaned = mutableListOf<String>()
        // Unlike listContentKeys, this walks every subdirectory, not only 16-hex names.
        val entries = root.listFiles()?.filter { it.isDirectory }.orEmpty()
        for (dir in entries) {
            val key = dir.name
            val task = readTaskJson(key)
            val hasSubs = File(dir, "original.srt").isFile || File(dir, "chinese.srt").isFile
            if (task == null && !hasSubs) {
                // 完全空目录：直接整目录删。
                if (dir.deleteRecursively()) cleaned.add(key)
                continue
            }
            // When task is null but subtitles exist, stage is null and the entry is kept whole;
            // any stage other than done or failed also leaves the work folder in place.
            val stage = task?.optString(K_STAGE)
            if (stage in setOf("done", "failed")) {
                val work = workDir(key)
                if (work.isDirectory && work.deleteRecursively()) cleaned.add(key)
            }
        }
        return cleaned
    }

    companion object {
        /** 来源标签（task.json `source` 字段），方便 UI 区分本地 vs 云端。 */
        const val SOURCE_LOCAL = "local"
        const val SOURCE_CLOUD = "cloud"

        // === task.json 字段名常量 ===
        const val K_STAGE = "stage"
        const val K_DETECTED_LANG = "detectedLang"
        const val K_NEEDS_TRANSLATION = "needsTranslation"
        const val K_TITLE = "title"

        /** ASR 模型名。read 端优先用此字段，回退到 K_ASR_TIER。 */
        const val K_ASR_MODEL = "asrModel"

        /** ASR 档次字段；读取时作为 K_ASR_MODEL 的回退。 */
        const val K_ASR_TIER = "asrModelTier"

        /** 写入译文对应的 MT 模型名。用于 rank 比较。 */
        const val K_MT_MODEL = "mtModel"

        /** 本次处理涉及的内容 key（= [contentKeyFor] 输出）。便于诊断时反查。 */
        const val K_CONTENT_KEY = "contentKey"

        /** 任务最后一次更新的 epoch 毫秒。 */
        const val K_UPDATED_AT = "updatedAt"

        /** 数据来源标签（= [SOURCE_LOCAL] / [SOURCE_CLOUD]）。 */
        const val K_SOURCE = "source"

        /**
         * 生成字幕缓存的命名空间 key（sha256 的前 16 位 hex）。
         *
         * 回退策略（按优先级）：
         *  1. 豆瓣 id：`douban:<id>`
         *  2. `src:<videoSrc>|<size>`
         *  3. 原始路径：`path:<filePath>` — 本地文件兜底
         * 三档都空 → 返回空串（调用方跳过）。
         */
        fun contentKeyFor(
            doubanId: String?,
            videoSrc: String?,
            size: Long,
            filePath: String?
        ): String {
            // Priority is doubanId, then videoSrc with size, then filePath, each trimmed; size
            // enters only the src form, so the same URL with a different size gives a different
            // key. Example: doubanId " 42 " becomes material douban:42 whatever the other
            // arguments are.
            val material = when {
                !doubanId.isNullOrBlank() -> "douban:" + doubanId.trim()
                !videoSrc.isNullOrBlank() -> "src:" + videoSrc.trim() + "|" + size
                !filePath.isNullOrBlank() -> "path:" + filePath.trim()
                else -> return ""
            }
            // Keeps the first 16 characters of the 64-character lowercase hex digest, which is
            // exactly the form isValidKey accepts.
            return sha256Hex(material.toByteArray(Charsets.UTF_8)).substring(0, 16)
        }
    }
}

/**
 * Streams the file in 64 KiB chunks so a large file is never held in memory at once; any failure,
 * such as a missing file or a read error, yields null instead of throwing.
 */
fun fileSha256(file: File): String? = runCatching {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { ins ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = ins.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    md.digest().joinToString("") { "%02x".format(it) }
}.getOrNull()

/**
 * Returns 64 lowercase hex characters, two per digest byte via %02x.
 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { "%02x".format(it) }
