/*
 * Connects to an NFSv3 server and lists directories under a mounted export, as a read-only
 * ProtocolService. connect first clears any earlier mount. It then probes the configured export
 * and the fallback exports in order, keeping the first one whose root answers, and list reads
 * through that handle. A timestamp map keyed by host and path makes connect fail at once for 60
 * seconds after a failure, unless force is set. list works only after a successful connect,
 * because close and any failed connect leave the handle null.
 */
package com.quatano.android.protocol.impl

import android.util.Log
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry
import com.emc.ecs.nfsclient.nfs.io.Nfs3File
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3
import com.emc.ecs.nfsclient.rpc.CredentialUnix
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = ""

/****************************************************************************
 * NFS（NFSv3）—— 走纯 Java 的 nfs-client 库。
 *
 * 服务器地址填 **NFS 服务器主机**；「远程路径」= **NFS 导出根**
 * （空 = 根导出，连不上再依次尝试回退候选）。凭证为 AUTH_UNIX（UID/GID 1000/1000）。
 * 只读：仅列目录。
 ******************************************************************************/
class NfsService : ProtocolService {

    override val type = MediaSourceType.NFS

    /**
     * The mounted client, written by connect and read by list on IO threads; null means not
     * connected.
     */
    @Volatile private var nfs: Nfs3? = null
    /**
     * The export candidate that actually answered, which may differ from the one the user
     * configured.
     */
    @Volatile private var export: String = ""

    /** 连接失败熔断：失败后 60s 内跳过重试，force 可强制重试 */
    private val lastConnectFailAt = ConcurrentHashMap<String, Long>()

    override suspend fun connect(host: String, port: Int, user: String, pass: String, path: String, force: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Breaker key, for example host "nas" with path "/data/" gives "nas/data".
            val key = host + path.trimEnd('/')
            lastConnectFailAt[key]?.let {
                if (!force && System.currentTimeMillis() - it < CONNECT_FAIL_BREAKER_MS) {
                    Log.w(TAG, "connect SKIP(recent-fail): $key")
                    return@withContext Result.failure(IllegalStateException("60s 内连接失败过，已跳过重试（可用「测试连接」强制重试）"))
                }
            }

            val result = runCatching<Unit> {
                // Clearing first means a failed attempt never leaves the previous mount in use.
                close()
                // NFS 导出根是绝对路径，必须以 "/" 开头；用户常漏写，给个容错
                val clean = path.trim().trim('/')
                val configured = if (clean.isEmpty()) "/" else "/$clean"
                // 多候选回退：把用户配置的导出放首位，其次常见导出，逐个探测可达即定
                var mounted: Nfs3? = null
                var usedExport: String = ""
                var lastErr: Throwable? = null
                // distinct drops the duplicate when the configured export is already "/": path
                // "data/" tries "/data" then "/", while an empty path tries only "/".
                for (cand in (listOf(configured) + EXPORT_FALLBACKS).distinct()) {
                    try {
                        val c = Nfs3(host, cand, CredentialUnix(1000, 1000, null), 3)
                        Nfs3File(c, "/").exists()   // 探测导出根；不可达在此抛出
                        mounted = c; usedExport = cand; break
                    } catch (e: Throwable) { lastErr = e }
                }
                // If every candidate failed, the last candidate's error is rethrown so runCatching
                // records it as the failure.
                mounted ?: throw (lastErr ?: IllegalStateException(""))
                nfs = mounted; export = usedExport
                android.util.Log.d(TAG, "connect OK host=$host export=$usedExport (configured=$configured)")
            }
            // A success clears the breaker entry, so a later failure starts a fresh 60-second
            // window.
            if (result.isSuccess) lastConnectFailAt.remove(key)
            val ex = result.exceptionOrNull()
            if (ex != null) {
                lastConnectFailAt[key] = System.currentTimeMillis()
                android.util.Log.e(TAG, "connect FAILED host=$host export=${path.trimEnd('/')}", ex)
            }
            result
        }

    override suspend fun resolve(url: String): String = url   // 原样返回

    override suspend fun list(path: String): List<RemoteEntry> = withContext(Dispatchers.IO) {
        val n = nfs ?: error("")
        // 相对路径（/ 起，根 = /）
        // RemoteEntry 按位置实参 (name, path, isDir, size)
        val cur = Nfs3File(n, path.trim().trim('/').let { if (it.isNotEmpty()) "/$it" else "/" })
        // A path that names a file yields no entries rather than an error.
        if (cur.isFile) return@withContext emptyList()
        cur.listFiles()
            .mapNotNull { f ->
                val nm = f.name!!
                if (nm.isBlank() || nm == "." || nm == "..") null
                else {
                    val isDir = f.isDirectory
                    // path 字段填名称；目录 size 写 0
                    RemoteEntry(nm, nm, isDir, if (isDir) 0L else f.length())
                }
            }
            // 目录置顶、同类按名 a→z（大小写不分）
            .sortedWith(compareByDescending<RemoteEntry> { it.isDir }.thenBy { it.name.lowercase() })
    }

    private fun close() { nfs = null; export = "" }

    private companion object {
        /** 连接失败熔断窗口（ms） */
        const val CONNECT_FAIL_BREAKER_MS = 60_000L
        /** 导出根候选回退：用户配置的放最前，其余探测 */
        val EXPORT_FALLBACKS = listOf("/")
    }
}
