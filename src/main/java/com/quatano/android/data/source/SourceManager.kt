/*
 * Keeps the app's video sources in two in-memory StateFlows: one for HTTP media-server configs and
 * one for protocol and cloud configs. The combined source list, the selected id and the selected
 * source's videos are all derived from these flows, with the local source always placed first.
 * Every change replaces a whole list and then calls persistConfs, which writes each type's list
 * under its own preference key through SourceRecordCodec. At startup, init migrates legacy JSON
 * configs once and then merges the stored configs in front of anything added in memory in the
 * meantime. Scans go to ScanManager according to config kind. Protocol and cloud playback URLs
 * point at a loopback proxy that resolveStreamUrl rebuilds from the current config.
 */
package com.quatano.android.data.source

import android.net.Uri
import android.util.Log

import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.model.VideoSource
import com.quatano.android.data.model.cloudProtocol
import com.quatano.android.data.model.isCloudDrive
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.repository.VideoRepository
import com.quatano.android.data.scan.ScanManager
import com.quatano.android.protocol.ProtocolProxyRouter
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteProxyServer
import com.quatano.android.protocol.clouddrive.CloudDriveRegistry
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.impl.HwDriveService
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.ServerLibrary
import com.quatano.android.server.impl.FeiNiuService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 多源视频库：本地 + Emby/Jellyfin/Plex（HTTP）+ 远程协议（SMB/FTP/WebDAV/NFS，经本地代理转 HTTP）。
 * 负责维护源列表、当前源选中、启用开关、扫描入库（HTTP 源拉媒体库入库；远程协议源枚举文件入库）、增删改与刷新。
 */
class SourceManager(
    private val prefs: AppPreferences,
    internal val repository: VideoRepository,
    private val scanManager: ScanManager,
    private val proxyRouter: ProtocolProxyRouter,
    private val serverClients: Map<MediaServerType, MediaServerClient>,
    private val protocolServices: Map<MediaSourceType, ProtocolService>,
    /** 华为云盘扫描服务（OAuth + 元数据 API）。可空：未提供时华为源不可用。 */
    private val hwDrive: HwDriveService? = null,
    /** 网盘适配器注册表。可空：未提供时云盘源不可用。 */
    private val cloudRegistry: CloudDriveRegistry? = null,
) {
    /**
     * Every launch in this class runs on the main dispatcher. Main.immediate starts the body in
     * place when the caller is already on the main thread. SupervisorJob keeps one failed
     * coroutine from cancelling the scope or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * ignoreUnknownKeys lets legacy JSON with extra fields still decode. This Json instance and
     * the two serializers below are used only by migrateLegacySourcesIfNeeded.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serverSerializer = ListSerializer(ServerSourceConfig.serializer())
    private val protoSerializer = ListSerializer(ProtocolSourceConfig.serializer())

    // 源配置：内存 StateFlow，经 SourceRecordCodec 按类型分键持久化
    private val _serverConfs = MutableStateFlow<List<ServerSourceConfig>>(emptyList())
    /**
     * Holds HUAWEI_DRIVE, cloud-drive and SMB/FTP/WebDAV/NFS configs together. Every lookup here
     * matches on sourceId, except the startup merge and addProtocol, which match on id.
     */
    private val _protoConfs = MutableStateFlow<List<ProtocolSourceConfig>>(emptyList())

    /**
     * Global busy flag. Each scan entry point sets it to true before doing any work and clears it
     * in its finally block.
     */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    /** 当前正在扫描的源 id 集合（驱动来源列表 per-source 扫描动画） */
    private val _scanningSourceIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Only scanSource, confirmServerSource and confirmProtocolSource add ids here. refresh and
     * scanAll change only isScanning.
     */
    val scanningSourceIds: StateFlow<Set<String>> = _scanningSourceIds.asStateFlow()

    /** 本地源是否参与扫描。 */
    val localScanEnabled: StateFlow<Boolean> =
        prefs.localScanEnabled.stateIn(scope, SharingStarted.Eagerly, true)
    /**
     * Passed straight through from ScanManager, so this class never writes scan status or quota
     * state itself.
     */
    val scanStatus: StateFlow<String> = scanManager.scanStatus
    val scrapeQuotaExhausted: StateFlow<Boolean> = scanManager.scrapeQuotaExhausted

    /** 本地库初始化完成标记。 */
    private val initialized = MutableStateFlow(false)

    /**
     * The two launches below run independently. The cold-start local scan does not wait for
     * migration or for the configs to load.
     */
    init {
        // 启动时迁移旧配置，合并磁盘与内存中的服务源并按端点去重，再合并协议源。
        scope.launch {
            // Migration has to finish first because it writes the per-type keys that the next line
            // reads back.
            migrateLegacySourcesIfNeeded()
            val storeServers = serverConfigsFromStore()
            // Stored configs come first, followed by in-memory configs whose id is not on disk.
            // For example, disk [A,B] plus memory [B',C] gives [A,B,C]; the disk copy wins for B.
            val mergedServers = storeServers + _serverConfs.value.filter { m -> storeServers.none { it.id == m.id } }
            val deduped = mergedServers.distinctBy {
                "${it.mediaType.name}|${it.baseUrl.trimEnd('/')}"
            }
            if (deduped.size < mergedServers.size) {
                // Collects the dropped entries whose sourceId does not appear in the kept list, so
                // that their indexed videos can be deleted.
                val duplicates = mergedServers.filter { candidate ->
                    deduped.none { it.sourceId == candidate.sourceId }
                }
                _serverConfs.value = deduped
                // The configs are written back only when deduplication actually removed something.
                persistConfs()
                // Each delete is isolated, so one repository failure is logged without skipping
                // the remaining deletes or the protocol load below.
                duplicates.forEach { source ->
                    runCatching { repository.deleteBySource(source.sourceId) }
                        .onFailure { error ->
                            Log.e("AVScan", "dedupeServers delete FAILED id=${source.sourceId}", error)
                        }
                }
            } else {
                _serverConfs.value = mergedServers
            }
            // Protocol configs are merged by id only; no endpoint deduplication happens here.
            val storeProtos = protocolConfigsFromStore()  // 磁盘配置在前（保顺序），内存中新增的追加在后
            _protoConfs.value = storeProtos + _protoConfs.value.filter { m -> storeProtos.none { it.id == m.id } }
        }
        // 冷启动：本地库为空时先扫描本地，完成后标记已初始化。
        scope.launch {
            // initialized is set only here, so this check guards the cold-start scan to once per
            // instance.
            if (!initialized.value) {
                // scanLocal suspends until it finishes, so initialized becomes true only after the
                // first local scan completes, or right away when local videos already exist.
                if (repository.countLocal() == 0) scanLocal()
                initialized.value = true
            }
        }
    }

    /** 全部媒体源（响应式）：本地 + 已配置 HTTP 服务源 + 协议源。 */
    val sources: StateFlow<List<VideoSource>> =
        combine(_serverConfs, _protoConfs) { servers, protos ->
            listOf(SOURCE_LOCAL) + servers.map { it.toVideoSource() } + protos.map { it.toVideoSource() }
        }.stateIn(scope, SharingStarted.Eagerly, listOf(SOURCE_LOCAL))

    /** 当前选中源 id。 */
    val selectedSourceId: StateFlow<String> =
        combine(sources, prefs.lastSourceId) { list, lastId ->
            if (list.any { it.id == lastId }) lastId else list.firstOrNull()?.id ?: ""
        }.stateIn(scope, SharingStarted.Eagerly, "")

    /** 当前选中源的视频列表。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    val videos: StateFlow<List<VideoEntity>> =
        selectedSourceId.flatMapLatest { sourceId -> repository.observeBySourceId(sourceId) }.stateIn(
            scope,
            SharingStarted.Eagerly,
            emptyList()
        )

    /**
     * A repeated selection is ignored. Otherwise the id goes to prefs, and selectedSourceId
     * updates when prefs.lastSourceId emits. An id missing from sources falls back to the first
     * source.
     */
    fun selectSource(sourceId: String) {
        if (sourceId == selectedSourceId.value) return
        scope.launch { prefs.setLastSourceId(sourceId) }
    }

    /** 刷新当前源：HTTP 源按媒体库重拉元数据；远程协议源重枚举文件；其余扫描本地。 */
    fun refresh() {
        // The id and both configs are captured before launch, so edits made after the call do not
        // change which scan runs.
        val sourceId = selectedSourceId.value
        if (sourceId.isEmpty()) return
        val serverCfg = _serverConfs.value.find { it.sourceId == sourceId }
        val protoCfg = _protoConfs.value.find { it.sourceId == sourceId }
        scope.launch {
            _isScanning.value = true
            // The scrape-quota latch is reset at the start of every user-triggered scan, so
            // scrapeQuotaExhausted describes only the current run.
            scanManager.resetScrapeQuotaLatch()
            try {
                // Protocol configs are checked before server configs. Any other id, including one
                // that was just removed, falls through to a local scan.
                when {
                    protoCfg != null -> scanProtocol(protoCfg)
                    serverCfg != null -> scanServer(serverCfg)
                    else -> scanLocal()
                }
            }
            catch (e: Exception) {
                // The failure is logged and swallowed, so callers only see isScanning return to
                // false.
                Log.e("AVScan", "scan FAILED", e)
            }
            finally {
                _isScanning.value = false
            }
        }
    }

    /**
     * 扫描所有已启用的源（本地 + 已启用 HTTP 服务源 + 已启用协议源），顺序执行、合并入库。
     */
    fun scanAll() {
        scope.launch {
            _isScanning.value = true
            scanManager.resetScrapeQuotaLatch()
            try {
                // The sources are scanned one after another in a single try block. Local goes
                // first, then enabled servers in list order, then enabled protocol sources. An
                // exception stops the remaining sources of that run.
                if (localScanEnabled.value) scanLocal()
                _serverConfs.value.filter { it.enabled }.forEach { scanServer(it) }
                _protoConfs.value.filter { it.enabled }.forEach { scanProtocol(it) }
            } catch (e: Exception) {
                Log.e("AVScan", "scan FAILED", e)
            }
            finally { _isScanning.value = false }
        }
    }

    /** 扫描单个源（HTTP 拉该库；本地直接扫描；远程协议重枚举）。不影响其他源入库。 */
    fun scanSource(sourceId: String) {
        scope.launch {
            _isScanning.value = true
            scanManager.resetScrapeQuotaLatch()
            // Adding the id to the set marks this source as scanning for the UI until the finally
            // block removes it.
            _scanningSourceIds.value = _scanningSourceIds.value + sourceId
            try {
                val serverCfg = _serverConfs.value.find { it.sourceId == sourceId }
                val protoCfg = _protoConfs.value.find { it.sourceId == sourceId }
                when {
                    // Local is matched first, then servers, then protocol sources. Unlike refresh,
                    // an unknown id scans nothing.
                    sourceId == SOURCE_LOCAL.id -> scanLocal()
                    serverCfg != null -> scanServer(serverCfg)
                    protoCfg != null -> scanProtocol(protoCfg)
                    else -> {}
                }
            } catch (e: Exception) {
                Log.e("AVScan", "scanSource FAILED id=$sourceId", e)
            } finally {
                _scanningSourceIds.value = _scanningSourceIds.value - sourceId
                _isScanning.value = false
            }
        }
    }

    /** 设置源启用状态。 */
    fun setEnabled(sourceId: String, enabled: Boolean) {
        // The local source's switch lives in prefs, not in either config list, so nothing is
        // persisted through persistConfs.
        if (sourceId == SOURCE_LOCAL.id) {
            scope.launch { prefs.setLocalScanEnabled(enabled) }
            return
        }
        if (_serverConfs.value.any { it.sourceId == sourceId }) {
            // The list is rewritten with map, so the source keeps its position. An id found here
            // is never searched in the protocol list.
            _serverConfs.value = _serverConfs.value.map { if (it.sourceId == sourceId) it.copy(enabled = enabled) else it }
            persistConfs()
            return
        }
        // An id found in neither list is ignored without any error.
        if (_protoConfs.value.any { it.sourceId == sourceId }) {
            _protoConfs.value = _protoConfs.value.map { if (it.sourceId == sourceId) it.copy(enabled = enabled) else it }
            persistConfs()
        }
    }

    /** 测试源连通性：HTTP 源拉媒体库列表；华为/云盘校验授权；其余协议源尝试连接。 */
    suspend fun testConnection(sourceId: String): Result<Unit> {
        // The local source needs no connection and always reports success.
        if (sourceId == SOURCE_LOCAL.id) return Result.success(Unit)
        val serverCfg = _serverConfs.value.find { it.sourceId == sourceId }
        if (serverCfg != null) {
            // A missing client for the type fails with the type name as the message.
            val client = serverClients[serverCfg.mediaType] ?: return Result.failure(IllegalStateException("${serverCfg.mediaType}"))
            // The library-views call serves as the probe: any list means success, and its failure
            // passes through unchanged.
            return client.getLibraryViews(serverConfigOf(serverCfg)).map { Unit }
        }
        val protoCfg = _protoConfs.value.find { it.sourceId == sourceId } ?: return Result.failure(IllegalStateException(sourceId))
        if (protoCfg.mediaType == MediaSourceType.HUAWEI_DRIVE) {
            val svc = hwDrive ?: return Result.failure(IllegalStateException("\u534e\u4e3a\u4e91\u76d8\u672a\u542f\u7528"))
            // A blank access token fails immediately, before any network call.
            if (protoCfg.accessToken.isBlank()) return Result.failure(IllegalStateException(""))
            val hwCfg = hwDriveConfigOf(protoCfg)
            // Listing rootPath checks both the token and the path. Any thrown exception becomes
            // the failure.
            return runCatching { svc.listDir(hwCfg, protoCfg.rootPath) }.map { }
        }
        // 云盘：经适配器校验会话，失败时报告适配器状态。
        if (protoCfg.mediaType.isCloudDrive()) {
            val proto = protoCfg.mediaType.cloudProtocol() ?: return Result.failure(IllegalStateException(""))
            val adapter = cloudRegistry?.adapter(proto) ?: return Result.failure(IllegalStateException(""))
            return runCatching {
                val session = cloudSessionFor(protoCfg)
                val ok = adapter.testConnection(session)
                // A false result is turned into an exception carrying lastStatus, so the fold
                // reports it as a failure. Exceptions from cloudSessionFor land there too.
                if (!ok) throw IllegalStateException(adapter.lastStatus.ifBlank { "" })
            }.fold(onSuccess = { Result.success(Unit) }, onFailure = { Result.failure(it) })
        }
        // The SMB/FTP/WebDAV/NFS path looks up the service by type, and a missing service fails
        // with the type name.
        val service = protocolServices[protoCfg.mediaType]
            ?: return Result.failure(IllegalStateException("${protoCfg.mediaType}"))
        // SMB 取 rootPath 首段作共享名；NFS 用完整 rootPath；其余为空。
        val subPath = when (protoCfg.mediaType) {
            // Example: rootPath "/media/movies/" is trimmed to "media/movies", and the part before
            // the first slash gives "media".
            MediaSourceType.SMB -> protoCfg.rootPath.trim('/').substringBefore('/')
            MediaSourceType.NFS -> protoCfg.rootPath
            else -> ""
        }
        // The connect Result is returned as it is, with the effective port and the stored
        // credentials.
        return service.connect(protoCfg.host, protoCfg.effectivePort, protoCfg.user, protoCfg.pass, subPath, true)
    }

    /** 清除该源的扫描结果。 */
    fun clearScanResults(sourceId: String) {
        // Deletes only this source's indexed videos; the source config stays.
        scope.launch { repository.deleteBySource(sourceId) }
    }

    /** 源是否已持有认证凭证（供 UI 决定进入流程）。华为用 accessToken，云盘看 extra 是否非空。 */
    fun hasCredentials(sourceId: String): Boolean {
        val srv = _serverConfs.value.find { it.sourceId == sourceId }
        // PLEX counts an apiKey or a password, because legacy configs kept the token in password.
        // Other server types need a username or a password.
        if (srv != null) return if (srv.mediaType == MediaServerType.PLEX) srv.apiKey.isNotBlank() || srv.password.isNotBlank() else srv.username.isNotBlank() || srv.password.isNotBlank()
        val proto = _protoConfs.value.find { it.sourceId == sourceId }
        if (proto != null) return when (proto.mediaType) {
            MediaSourceType.HUAWEI_DRIVE -> proto.accessToken.isNotBlank()
            else -> if (proto.mediaType.isCloudDrive()) proto.extra.isNotEmpty() else true
        }
        return true
    }

    /** 退出登录：清空本地认证凭证（回到未授权态）。 */
    fun logout(sourceId: String) {
        // Server credentials are blanked but the config is kept, so the source stays listed.
        if (_serverConfs.value.any { it.sourceId == sourceId }) {
            _serverConfs.value = _serverConfs.value.map {
                if (it.sourceId == sourceId) it.copy(username = "", password = "", apiKey = "") else it
            }
            persistConfs()
            return
        }
        val config = _protoConfs.value.find { it.sourceId == sourceId }
        when {
            // HUAWEI_DRIVE logout clears both tokens and resets expiresAt to 0, after which
            // hasCredentials reports false.
            config?.mediaType == MediaSourceType.HUAWEI_DRIVE -> {
                _protoConfs.value = _protoConfs.value.map {
                    if (it.sourceId == sourceId) it.copy(accessToken = "", refreshToken = "", expiresAt = 0L) else it
                }
                persistConfs()
            }
            config != null && config.mediaType.isCloudDrive() -> {
                // The registry's session for this id is dropped before extra is emptied. An empty
                // extra makes hasCredentials return false.
                cloudRegistry?.dropSession(sourceId)
                _protoConfs.value = _protoConfs.value.map {
                    if (it.sourceId == sourceId) it.copy(extra = emptyMap()) else it
                }
                persistConfs()
            }
        }
    }

    /** 拉取 HTTP 源媒体库列表。 */
    suspend fun fetchLibraryViews(type: MediaServerType, config: ServerConfig): Result<List<ServerLibrary>> {
        // Works from a raw ServerConfig, so it does not depend on any saved source.
        val client = serverClients[type] ?: return Result.failure(IllegalStateException("$type"))
        return client.getLibraryViews(config)
    }

    /** 确认添加 HTTP 媒体源：保存配置、选中并后台扫描。 */
    fun confirmServerSource(cfg: ServerSourceConfig) {
        // addServer may swap in an existing id and enabled flag, so the rest of this method uses
        // the returned copy and not cfg.
        val c = addServer(cfg)
        scope.launch {
            prefs.setLastSourceId(c.sourceId)
            _isScanning.value = true
            scanManager.resetScrapeQuotaLatch()
            _scanningSourceIds.value = _scanningSourceIds.value + c.sourceId
            try { scanServer(c) } catch (e: Exception) {
                Log.e("AVScan", "scan FAILED", e)
            } finally {
                _scanningSourceIds.value = _scanningSourceIds.value - c.sourceId
                _isScanning.value = false
            }
        }
    }

    /** HTTP 源配置流。 */
    fun serverConfigs(): List<ServerSourceConfig> = _serverConfs.value
    fun serverConfigsFlowAll(): Flow<List<ServerSourceConfig>> = _serverConfs.asStateFlow()
    /**
     * Each collector filters the full list again on every emission; the filtered lists are not
     * cached.
     */
    fun serverConfigsFlow(type: MediaServerType): Flow<List<ServerSourceConfig>> =
        _serverConfs.map { list -> list.filter { it.mediaType == type } }

    /** 协议源配置流。 */
    fun protocolConfigs(): List<ProtocolSourceConfig> = _protoConfs.value
    /**
     * Read-only view: writes go only through the methods of this class.
     */
    fun protocolConfigsFlowAll(): Flow<List<ProtocolSourceConfig>> = _protoConfs.asStateFlow()
    fun protocolConfigsFlow(type: MediaSourceType): Flow<List<ProtocolSourceConfig>> =
        _protoConfs.map { list -> list.filter { it.mediaType == type } }

    /** 保存 HTTP 源（不扫描）。 */
    fun saveServer(cfg: ServerSourceConfig) { addServer(cfg) }

    /** 保存协议源（不扫描）。 */
    fun saveProtocol(cfg: ProtocolSourceConfig) { addProtocol(cfg) }

    /** 取协议服务。 */
    fun protocolServiceFor(type: MediaSourceType): ProtocolService? = protocolServices[type]

    // —— 播放 URL 解析：协议源本地代理 URL 按当前路由重建；其余原样返回。
    fun resolveStreamUrl(sourceId: String, storedUrl: String, aiStream: Boolean = false): String {
        val raw = storedUrl.trim()
        // Only loopback URLs containing "/proxy/" are rebuilt; any other URL is returned trimmed.
        val url = if (raw.startsWith("http://127.0.0.1:") && raw.contains("/proxy/")) {
            // 协议源代理 URL → 当前端口
            val cfg = _protoConfs.value.find { it.sourceId == sourceId } ?: return raw
            val path = parseProxyPath(raw) ?: return raw
            // The stored size is carried into the rebuilt URL, or -1 when it cannot be parsed.
            val size = parseProxySize(raw)
            // 华为与云盘用各自路由；其余按 host/端口/rootPath 建路由
            val route = if (cfg.mediaType == MediaSourceType.HUAWEI_DRIVE) {
                buildHwDriveRoute(cfg)
            } else if (cfg.mediaType.isCloudDrive()) {
                buildCloudRoute(cfg)
            } else {
                RemoteProxyServer.Route(cfg.mediaType, cfg.host, cfg.effectivePort, cfg.user, cfg.pass, cfg.rootPath)
            }
            proxyRouter.streamUrl(cfg.sourceId, route, relPath = path, size = size)
        } else return raw
        // When aiStream is set, "&" is appended if the URL already has a query, and "?" otherwise.
        return if (aiStream) "$url${if ('?' in url) "&" else "?"}" else url
    }

    /** 取远程流鉴权头（飞牛 /v/api/v1/media/ 端点），无则空 Map。 */
    suspend fun resolvePlayHeaders(url: String): Map<String, String> {
        val u = url.trim()
        // Only URLs containing this media path get headers; all others get an empty map.
        if (!u.contains("/v/api/v1/media/")) return emptyMap()
        // If the FEINIU client is missing or is not a FeiNiuService, no headers are returned.
        val svc = serverClients[MediaServerType.FEINIU] as? FeiNiuService ?: return emptyMap()
        // The first FEINIU config whose baseUrl, without its trailing slash, is a prefix of the
        // URL supplies the credentials.
        val cfg = _serverConfs.value.find { it.mediaType == MediaServerType.FEINIU && u.startsWith(it.baseUrl.trimEnd('/')) }
            ?: return emptyMap()
        val config = ServerConfig(baseUrl = cfg.baseUrl, username = cfg.username, password = cfg.password)
        // A null token yields an empty map, not an error.
        val token = svc.ensureAuthToken(config) ?: return emptyMap()
        return mapOf("Authorization" to token)
    }

    /** 从代理 URL 反解出 relPath（/proxy/{sid}/{path}?size=N）。 */
    private fun parseProxyPath(url: String): String? {
        val marker = "/proxy/"
        val idx = url.indexOf(marker)
        if (idx < 0) return null
        // Example: ".../proxy/abc/dir/a%20b.mkv?size=5" leaves "abc/dir/a%20b.mkv?size=5". The
        // query is cut off, the source segment "abc" is skipped, and decoding gives "dir/a b.mkv".
        val rest = url.substring(idx + marker.length)
        val q = rest.substringBefore("?")
        val slash = q.indexOf('/')
        // A URL with nothing after the source segment has no path and returns null.
        if (slash < 0) return null
        return Uri.decode(q.substring(slash + 1))
    }

    private fun parseProxySize(url: String): Long {
        // "?size=1024" gives 1024. A missing marker, or trailing text such as "12&x=1", fails
        // toLongOrNull and gives -1.
        val sizeStr = url.substringAfter("?size=", "")
        return sizeStr.toLongOrNull() ?: -1L
    }

    /** 确认添加远程协议源：保存配置、选中并后台扫描。 */
    fun confirmProtocolSource(cfg: ProtocolSourceConfig) {
        // addProtocol may reuse an existing id through its fingerprint, so the scan uses the
        // returned copy.
        val c = addProtocol(cfg)
        scope.launch {
            prefs.setLastSourceId(c.sourceId)
            _isScanning.value = true
            scanManager.resetScrapeQuotaLatch()
            _scanningSourceIds.value = _scanningSourceIds.value + c.sourceId
            try { scanProtocol(c) } catch (e: Exception) {
                Log.e("AVScan", "scan FAILED", e)
            } finally {
                _scanningSourceIds.value = _scanningSourceIds.value - c.sourceId
                _isScanning.value = false
            }
        }
    }

    /** 删除源（协议源含连接缓存释放）。 */
    fun removeSource(sourceId: String) {
        // The built-in local source cannot be removed.
        if (sourceId == SOURCE_LOCAL.id) return
        val foundInServers = _serverConfs.value.any { it.sourceId == sourceId }
        val foundInProtos = _protoConfs.value.any { it.sourceId == sourceId }
        if (foundInServers) _serverConfs.value = _serverConfs.value.filter { it.sourceId != sourceId }
        if (foundInProtos) {
            _protoConfs.value = _protoConfs.value.filter { it.sourceId != sourceId }
            // Only protocol sources have proxy state to release.
            proxyRouter.release(sourceId)
        }
        // The configs are persisted even when the id matched neither list.
        persistConfs()
        scope.launch {
            repository.deleteBySource(sourceId)
            if (selectedSourceId.value == sourceId) {
                // sources always begins with the local source, so the fallback selection is the
                // local id.
                val newId = sources.value.firstOrNull()?.id ?: ""
                prefs.setLastSourceId(newId)
            }
        }
    }

    /** 保存 HTTP 媒体源配置并选中；同 id 或同端点时复用已有 id 与启用状态。 */
    private fun addServer(cfg: ServerSourceConfig): ServerSourceConfig {
        var c = cfg
        // 同端点（同 mediaType + baseUrl）视为同一源：复用老 id/启用态，避免重扫插重复源
        val existing = _serverConfs.value.firstOrNull { it.id == c.id }
            ?: _serverConfs.value.firstOrNull { it.mediaType == c.mediaType && it.baseUrl.trimEnd('/') == c.baseUrl.trimEnd('/') }
        if (existing != null) {
            c = c.copy(id = existing.id, enabled = existing.enabled, name = c.name.ifBlank { existing.name })
        }
        _serverConfs.value = if (existing != null) {
            // The entry is replaced by id in place, which keeps the list order. New configs are
            // appended at the end.
            _serverConfs.value.map { if (it.id == c.id) c else it }
        } else {
            _serverConfs.value + c
        }
        persistConfs()
        selectSource(c.sourceId)
        return c
    }

    /** 保存远程协议源配置并选中；同 id 或同指纹时复用已有 id 与启用状态（其余字段取新配置）。 */
    private fun addProtocol(cfg: ProtocolSourceConfig): ProtocolSourceConfig {
        var c = cfg
        // Same reuse rule as addServer. The fallback fingerprint is type plus name for cloud and
        // HUAWEI_DRIVE sources, and type plus host, effectivePort and rootPath for other
        // protocols.
        val existing = _protoConfs.value.firstOrNull { it.id == c.id }
            ?: _protoConfs.value.firstOrNull { protoFingerprint(it) == protoFingerprint(c) }
        if (existing != null) {
            c = c.copy(id = existing.id, enabled = existing.enabled, name = c.name.ifBlank { existing.name })
        }
        _protoConfs.value = if (existing != null) {
            _protoConfs.value.map { if (it.id == c.id) c else it }
        } else {
            _protoConfs.value + c
        }
        persistConfs()
        selectSource(c.sourceId)
        return c
    }

    /** 协议源指纹：华为/云盘按类型 + 名称；SMB/FTP/WebDAV/NFS 按类型 + host:port + rootPath。 */
    private fun protoFingerprint(c: ProtocolSourceConfig): String =
        if (c.mediaType.isCloudDrive() || c.mediaType == MediaSourceType.HUAWEI_DRIVE) "${c.mediaType.name}|${c.name}" else "${c.mediaType.name}|${c.host}:${c.effectivePort}|${c.rootPath}"

    // —— 扫描执行
    private suspend fun scanLocal() {
        scanManager.scanLocal()
    }

    /** 扫描 HTTP 服务源。 */
    private suspend fun scanServer(cfg: ServerSourceConfig) {
        // A server type with no registered client skips the scan silently.
        val client = serverClients[cfg.mediaType] ?: return
        scanManager.scanServer(client, serverConfigOf(cfg), cfg.sourceId)
    }

    /**
     * Example: a PLEX config with a blank apiKey and password "t" gives apiKey "t" and password
     * "". Other types keep their password and send an empty apiKey.
     */
    private fun serverConfigOf(cfg: ServerSourceConfig): ServerConfig =
        ServerConfig(
            baseUrl = cfg.baseUrl,
            username = cfg.username,
            password = if (cfg.mediaType == MediaServerType.PLEX) "" else cfg.password,
            apiKey = if (cfg.mediaType == MediaServerType.PLEX) cfg.apiKey.ifBlank { cfg.password } else "",
            libraryId = cfg.libraryId
        )

    /**
     * The config's host field is used as the HUAWEI_DRIVE baseUrl.
     */
    private fun hwDriveConfigOf(cfg: ProtocolSourceConfig): HwDriveService.Config =
        HwDriveService.Config(
            name = cfg.name, clientId = cfg.clientId, clientSecret = cfg.clientSecret,
            redirectUri = cfg.redirectUri, baseUrl = cfg.host,
            accessToken = cfg.accessToken, refreshToken = cfg.refreshToken, expiresAt = cfg.expiresAt
        )

    /** 扫描远程协议源：华为云盘、云盘与其他协议分别经 ScanManager 枚举，播放地址走本地代理。 */
    private suspend fun scanProtocol(cfg: ProtocolSourceConfig) {
        if (cfg.mediaType == MediaSourceType.HUAWEI_DRIVE) {
            // When no drive service is provided, HUAWEI_DRIVE sources are skipped without an
            // error.
            val svc = hwDrive ?: return
            // ScanManager calls this callback for each entry to store a proxy URL built from the
            // relative path and the entry size.
            scanManager.scanHwDrive(svc, cfg) { e, rel -> proxyRouter.streamUrl(cfg.sourceId, buildHwDriveRoute(cfg), rel, e.size) }
            return
        }
        // 云盘：经 CloudDriveAdapter 扫描。
        if (cfg.mediaType.isCloudDrive()) {
            val proto = cfg.mediaType.cloudProtocol() ?: return
            val adapter = cloudRegistry?.adapter(proto) ?: return
            // For cloud drives, the callback passes the file id, not a path, as the proxy relPath.
            scanManager.scanCloudDrive(adapter, cloudSessionFor(cfg), cfg) { e, fileId ->
                proxyRouter.streamUrl(cfg.sourceId, buildCloudRoute(cfg), fileId, e.size)
            }
            return
        }
        val service = protocolServices[cfg.mediaType] ?: return
        scanManager.scanProtocol(service, cfg) { e, rel ->
            val path = if (cfg.mediaType == MediaSourceType.FTP) (cfg.rootPath + "/" + rel).removePrefix("/") else rel
            proxyRouter.streamUrl(cfg.sourceId, RemoteProxyServer.Route(cfg.mediaType, cfg.host, cfg.effectivePort, cfg.user, cfg.pass, cfg.rootPath), relPath = path, size = e.size)
        }
    }

    private fun buildHwDriveRoute(cfg: ProtocolSourceConfig): RemoteProxyServer.Route =
        RemoteProxyServer.Route(
            cfg.mediaType, cfg.host, cfg.effectivePort, cfg.user, cfg.pass, cfg.rootPath,
            cfg.clientId, cfg.clientSecret, cfg.redirectUri,
            cfg.accessToken, cfg.refreshToken, cfg.expiresAt
        )

    /** 云盘代理路由：带协议、适配器与会话。 */
    private fun buildCloudRoute(cfg: ProtocolSourceConfig): RemoteProxyServer.Route {
        // A type without a cloud protocol throws an IllegalStateException. Callers reach this
        // method only for types where isCloudDrive is true.
        val proto = cfg.mediaType.cloudProtocol() ?: error("${cfg.mediaType}")
        return RemoteProxyServer.Route(
            cfg.mediaType, cfg.host, cfg.effectivePort, cfg.user, cfg.pass, cfg.rootPath,
            cloudProtocol = proto,
            cloudAdapter = cloudRegistry?.adapter(proto),
            cloudSession = cloudSessionFor(cfg)
        )
    }

    /** 云盘会话：配置 Map（extra + name + dir）+ 轮换回调（写回配置）。 */
    private fun cloudSessionFor(cfg: ProtocolSourceConfig): CloudDriveSession {
        // Throws when no registry was provided. testConnection and scanProtocol return early in
        // that case before calling this.
        val registry = cloudRegistry ?: error("")
        return registry.sessionFor(
            sourceId = cfg.sourceId,
            config = cloudConfigMapOf(cfg),
            onRotated = { rotated -> persistCloudRotation(cfg.sourceId, rotated) }
        )
    }

    /**
     * extra is copied first, so the "name" and "dir" entries from the config replace any keys of
     * the same name in extra.
     */
    private fun cloudConfigMapOf(cfg: ProtocolSourceConfig): Map<String, String> = buildMap {
        putAll(cfg.extra)
        this["name"] = cfg.name
        this["dir"] = cfg.rootPath
    }

    /** 令牌轮换写回：以轮换结果（去掉 name/dir）替换 extra。 */
    private fun persistCloudRotation(sourceId: String, rotated: Map<String, String>) {
        val cfg = _protoConfs.value.find { it.sourceId == sourceId } ?: return
        // Example: rotated {token=x, name=n, dir=/d} is stored as extra {token=x}, because name
        // and dir are rebuilt from the config each time.
        val newExtra = rotated.filterKeys { it != "name" && it != "dir" }
        val updated = cfg.copy(extra = newExtra)
        _protoConfs.value = _protoConfs.value.map { if (it.sourceId == sourceId) updated else it }
        // Writes the rotated values to prefs, so the next session built from the config starts
        // with them.
        persistConfs()
    }

    // —— 配置持久化（SourceRecordCodec 分型）
    suspend fun serverConfigsFromStore(): List<ServerSourceConfig> =
        MediaServerType.values().flatMap { type ->
            SourceRecordCodec.decodeServerList(type, prefs.getSourceConfigArray(SourceRecordCodec.prefsKeyOf(type)))
        }
    /**
     * Only types listed in PROTOCOL_TYPES are read, while server configs are read for every
     * MediaServerType.
     */
    suspend fun protocolConfigsFromStore(): List<ProtocolSourceConfig> =
        SourceRecordCodec.PROTOCOL_TYPES.flatMap { type ->
            SourceRecordCodec.decodeProtoList(type, prefs.getSourceConfigArray(SourceRecordCodec.prefsKeyOf(type)))
        }

    /**
     * 首次启动：把旧 JSON 源配置迁移为按类型分键存储，把 videos 的旧 sourceId 改为新 id，
     * 同步修正上次选中的源，最后写入迁移标记。
     */
    private suspend fun migrateLegacySourcesIfNeeded() {
        // The flag makes migration run at most once. It is written last, so a failure partway
        // through runs the migration again on the next start.
        if (prefs.isSourcesV2Migrated()) return

        // Missing or malformed legacy JSON decodes to an empty list, so migration still finishes
        // and writes its marker.
        val oldServers = runCatching { json.decodeFromString(serverSerializer, prefs.embySources.first()) }.getOrElse { emptyList() }
        val oldProtos = runCatching { json.decodeFromString(protoSerializer, prefs.protocolSources.first()) }.getOrElse { emptyList() }

        val keptServers = mutableListOf<ServerSourceConfig>()
        for (type in MediaServerType.values()) {
            val sub = oldServers.filter { it.mediaType == type }.map {
                // 旧 Plex 配置把 token 存在 password 且 apiKey 为空：移到 apiKey 并清空 password（已迁移过则不再变化）。
                if (it.mediaType == MediaServerType.PLEX && it.apiKey.isBlank() && it.password.isNotBlank()) it.copy(apiKey = it.password, password = "") else it
            }
            // Every type's key is written, including empty lists, replacing whatever that key
            // already held.
            prefs.setSourceConfigArray(SourceRecordCodec.prefsKeyOf(type), SourceRecordCodec.encodeServerList(sub))
            keptServers.addAll(sub)
        }
        val keptProtos = mutableListOf<ProtocolSourceConfig>()
        for (type in SourceRecordCodec.PROTOCOL_TYPES) {
            val sub = oldProtos.filter { it.mediaType == type }
            prefs.setSourceConfigArray(SourceRecordCodec.prefsKeyOf(type), SourceRecordCodec.encodeProtoList(sub))
            keptProtos.addAll(sub)
        }

        // Maps each legacySourceId to its new id so that video rows can be re-tagged. A later
        // entry with the same legacy id overwrites the earlier one.
        val migrations = mutableMapOf<String, String>()
        keptServers.forEach { migrations[it.legacySourceId] = it.id }
        keptProtos.forEach { migrations[it.legacySourceId] = it.id }
        // This runs after the new configs are written, so video rows point at ids that already
        // exist in the store.
        migrations.forEach { (o, n) -> repository.migrateSourceId(o, n) }

        val oldSelId = prefs.lastSourceId.first()
        // The saved selection is rewritten only when it referred to a migrated source.
        migrations[oldSelId]?.let { prefs.setLastSourceId(it) }

        prefs.markSourcesV2Migrated()
    }

    private fun persistConfs() {
        // 异步按类型分键持久化
        scope.launch {
            // Every type is written, even without configs, so removing the last source of a type
            // clears its key.
            val groupedServers = _serverConfs.value.groupBy { SourceRecordCodec.prefsKeyOf(it.mediaType) }
            MediaServerType.values().forEach { type ->
                val key = SourceRecordCodec.prefsKeyOf(type)
                val sub = groupedServers[key] ?: emptyList()
                prefs.setSourceConfigArray(key, SourceRecordCodec.encodeServerList(sub))
            }
            val groupedProtos = _protoConfs.value.groupBy { SourceRecordCodec.prefsKeyOf(it.mediaType) }
            SourceRecordCodec.PROTOCOL_TYPES.forEach { type ->
                val key = SourceRecordCodec.prefsKeyOf(type)
                val sub = groupedProtos[key] ?: emptyList()
                prefs.setSourceConfigArray(key, SourceRecordCodec.encodeProtoList(sub))
            }
        }
    }

    companion object {
        /**
         * Id "local". It is always first in sources and is exempt from removal and from config
         * persistence.
         */
        val SOURCE_LOCAL = VideoSource("local", "", MediaSourceType.LOCAL)
    }
}
