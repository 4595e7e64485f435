/*
 * Connects to an SMB server with the smbj library, opens one disk share and lists its directories
 * on the IO dispatcher. connect first calls close to release the previous share, session,
 * connection and client, then stores new ones in the fields that list reads, so list needs a
 * successful connect first. The first segment of the configured path names the share, and the rest
 * becomes a base directory that list puts in front of each request. Failed connects are remembered
 * for each host and share for one minute, and getShares tries a fixed set of share names over its
 * own short-lived client.
 */
package com.quatano.android.protocol.impl

import android.util.Log
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = ""

// 探测共享时逐一尝试的常见共享名
private val COMMON_SHARES = listOf(
    "Videos", "Video", "Movies", "Media", "Share", "Public", "Downloads",
    "Music", "Pictures", "Files", "Data", "Storage", "Volume",
    "USB"
)

class SmbService : ProtocolService {
    override val type = MediaSourceType.SMB

    private var client: SMBClient? = null
    private var connection: Connection? = null
    private var session: Session? = null
    private var share: DiskShare? = null
    // Folder inside the share that is prefixed to every list call; close leaves it unchanged.
    private var baseDir: String = ""

    // "host/share" -> 最近一次连接失败的时间戳
    private val lastConnectFailAt = ConcurrentHashMap<String, Long>()

    override suspend fun connect(
        host: String,
        port: Int,
        user: String,
        pass: String,
        path: String,
        force: Boolean
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Example: host "nas" with path "/Media/TV" gives the key "nas/Media". A failure at
            // time t blocks a non-forced retry at t+30s, but a retry at t+61s goes ahead.
            val key = "$host/${parseShare(path).first}"
            val failedAt = lastConnectFailAt[key]
            // 短时间内失败过的目标直接跳过，除非强制重试
            if (!force && failedAt != null && System.currentTimeMillis() - failedAt < CONNECT_FAIL_BREAKER_MS) {
                Log.w(TAG, "connect SKIP(recent-fail): $key")
                return@withContext Result.failure(
                    IllegalStateException("60s 内连接失败过，已跳过重试（可用「测试连接」强制重试）")
                )
            }
            runCatching {
                // The old state is released before the new attempt, so a failed attempt leaves no
                // usable share and list then fails.
                close()
                val (shareName, sharePath) = parseShare(path)
                Log.d(TAG, "connect: host=$host port=$port user=$user share=$shareName base=$sharePath")
                val c = SMBClient()
                // 给出有效端口时显式使用，否则用默认端口
                val conn = if (port in 1..65535) c.connect(host, port) else c.connect(host)
                val sess = conn.authenticate(
                    AuthenticationContext(user.ifBlank { "guest" }, pass.toCharArray(), null)
                )
                val diskShare = sess.connectShare(shareName) as DiskShare
                // The fields are set only after authentication and share access both succeed.
                client = c
                connection = conn
                session = sess
                share = diskShare
                baseDir = sharePath
                Unit
            }.onSuccess { lastConnectFailAt.remove(key) }
                .onFailure {
                    // A success removes the key; a failure stamps it, which arms the one-minute
                    // skip.
                    lastConnectFailAt[key] = System.currentTimeMillis()
                    Log.e(TAG, "connect FAILED: host=$host port=$port share=${parseShare(path).first}", it)
                }
        }

    override suspend fun list(path: String): List<RemoteEntry> = withContext(Dispatchers.IO) {
        val s = share ?: error("")
        // Example: base "TV" with an empty path gives "TV". A blank base with an empty path gives
        // "", which is treated as the share root.
        val rel = joinBase(baseDir, path)
        val isRoot = rel.isBlank()
        // 根目录出错要抛出；子目录无法列出时降级成空列表。
        val raw = try {
            s.list(rel)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the generic handler below does not turn it into an empty
            // listing.
            throw ce
        } catch (e: Exception) {
            if (isRoot) throw e
            Log.w(TAG, "list skip (inaccessible): $rel", e)
            emptyList<FileIdBothDirectoryInformation>()
        }
        val list = raw.mapNotNull { info ->
            val name = info.fileName
            // Blank names and the "." and ".." entries are dropped. Each entry's path is its bare
            // name, relative to the listed folder.
            if (name.isBlank() || name == "." || name == "..") null
            else {
                val isDir = (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                RemoteEntry(
                    name = name,
                    path = name,
                    isDir = isDir,
                    size = if (isDir) 0L else info.endOfFile
                )
            }
        }
        // Directories come first, then names sort ignoring case. Example: files "b.mkv" and
        // "a.mkv" with folder "Z" give Z, a.mkv, b.mkv.
        list.sortedWith(compareByDescending<RemoteEntry> { it.isDir }.thenBy { it.name.lowercase() })
    }

    // SMB entries need no resolution, so the URL is returned as given.
    override suspend fun resolve(url: String): String = url

    fun close() {
        // Each close is wrapped separately, so one that throws does not stop the rest. Objects
        // close from the share outward to the client.
        runCatching { share?.close() }
        runCatching { session?.close() }
        runCatching { connection?.close() }
        runCatching { client?.close() }
        share = null; session = null; connection = null; client = null
    }

    private fun parseShare(path: String): Pair<String, String> {
        // Both slash kinds split the path. Example: "\\Media\\TV\\Show" gives ("Media",
        // "TV/Show"), and an empty path gives ("share", "").
        val parts = path.trim('/', '\\').split('/', '\\').filter { it.isNotBlank() }
        if (parts.isEmpty()) return "share" to ""
        return parts.first() to parts.drop(1).joinToString("/")
    }

    private fun joinBase(base: String, rel: String): String =
        listOf(base, rel).filter { it.isNotBlank() }.joinToString("/").ifBlank { "" }

    // 探测服务器共享列表。常见共享名逐一试 connectShare。
    suspend fun getShares(host: String, user: String, pass: String): List<String> =
        withContext(Dispatchers.IO) {
            val c = SMBClient()
            try {
                val conn = c.connect(host)
                val sess = conn.authenticate(
                    AuthenticationContext(user.ifBlank { "guest" }, pass.toCharArray(), null)
                )
                // A name is kept only if connectShare succeeds and the share closes without
                // throwing. Any exception in that step counts as absent.
                COMMON_SHARES.filter { shareName ->
                    val ok = runCatching { (sess.connectShare(shareName) as DiskShare?)?.close() != null }
                        .getOrDefault(false)
                    Log.d(TAG, "getShares probe share=$shareName$ok")
                    ok
                }
            } catch (e: Exception) {
                Log.e(TAG, "getShares FAILED host=$host user=$user", e)
                emptyList()
            } finally {
                // The probing client is closed whether probing succeeded or failed.
                runCatching { c.close() }
            }
        }

    private companion object {
        const val CONNECT_FAIL_BREAKER_MS = 60_000L
    }
}
