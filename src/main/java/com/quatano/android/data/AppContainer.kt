/*
 * Builds the app's core services, each on first use, and hands the same instance out afterwards.
 * Most network services share the single httpClient. The client's auth interceptor reaches back to
 * authRepository through a lambda, so the repository is fetched only when that lambda runs.
 * Construction blocks once to load the stored host overrides, then starts two migrations on
 * appScope without waiting for them. Because the services are lazy, their declaration order does
 * not matter; the order of first access decides which constructor runs first.
 */
package com.quatano.android.data

import android.content.Context
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager
import com.quatano.android.common.utils.aisubtitle.ModelManager
import com.quatano.android.common.utils.aisubtitle.SubtitleCacheStore
import com.quatano.android.common.utils.aisubtitle.SubtitleCloudService
import com.quatano.android.common.utils.cast.DlnaCastService
import com.quatano.android.data.auth.AuthRepository
import com.quatano.android.data.auth.PayRepository
import com.quatano.android.data.db.AppDatabase
import com.quatano.android.data.iptv.IptvService
import com.quatano.android.data.metadata.TmdbScraper
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.network.AuthInterceptor
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.repository.RoomVideoRepository
import com.quatano.android.data.repository.VideoRepository
import com.quatano.android.data.scan.LocalFileScanner
import com.quatano.android.data.scan.ScanManager
import com.quatano.android.data.scan.ThumbnailGenerator
import com.quatano.android.data.source.SourceManager
import com.quatano.android.download.DownloadManager
import com.quatano.android.download.OkHttpDownloadManager
import com.quatano.android.player.PlaybackSessionHolder
import com.quatano.android.player.PlayerController
import com.quatano.android.protocol.ProtocolProxyRouter
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteProxyServer
import com.quatano.android.protocol.clouddrive.CloudDriveRegistry
import com.quatano.android.protocol.impl.FtpService
import com.quatano.android.protocol.impl.HwDriveService
import com.quatano.android.protocol.impl.NfsService
import com.quatano.android.protocol.impl.SmbService
import com.quatano.android.protocol.impl.WebDavService
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.impl.EmbyService
import com.quatano.android.server.impl.FeiNiuService
import com.quatano.android.server.impl.JellyfinService
import com.quatano.android.server.impl.PlexService
import com.quatano.android.server.impl.ZSpaceService
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

/**
 * 进程级依赖容器：懒加载所有核心服务。
 *
 * 构造时在 [appScope] 中启动一次性迁移（[AppPreferences.migrateFavoritesToSrc] 与
 * [AppPreferences.migrateAsrTierV2]）。
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, because this container is held for the whole process
     * and would otherwise keep alive whatever context the caller passed in.
     */
    private val appContext = context.applicationContext

    /**
     * 异步任务用的协程作用域。使用 [kotlinx.coroutines.SupervisorJob] 避免单个子协程异常把整棵作用域一并取消，
     * 影响其它正在跑的任务。
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each lazy property here uses Kotlin's default synchronized lazy, so concurrent first
     * accesses from several threads still produce a single instance.
     */
    val database: AppDatabase by lazy { AppDatabase.getInstance(appContext) }
    val preferences: AppPreferences by lazy { AppPreferences(appContext) }

    /**
     * Scanning, source management, download completion and the favorites migration all go through
     * this one repository instance.
     */
    val videoRepository: VideoRepository by lazy { RoomVideoRepository(database.videoDao()) }

    /** 鉴权仓库；OkHttp 鉴权拦截器经 lambda 惰性取用。 */
    val authRepository: AuthRepository by lazy {
        // This takes httpClient, while httpClient's interceptor takes a lambda that returns this
        // repository; the lambda keeps the two from having to be built at the same moment.
        AuthRepository(preferences, httpClient, appScope)
    }

    /** 支付仓库。 */
    val payRepository: PayRepository by lazy {
        PayRepository(preferences, httpClient, authRepository)
    }

    val iptvService: IptvService by lazy { IptvService(httpClient) }

    /**
     * runBlocking holds the calling thread until the stored engine preference emits its first
     * value, so first access from the main thread waits on that read. The engine is passed in
     * once, and this constructor call never sees later changes to the preference.
     */
    val playerController: PlayerController by lazy { PlayerController(appContext, playbackSession, runBlocking { preferences.playerEngine.first() }) }

    /** 进程级共享的播放会话状态 holder。 */
    val playbackSession: PlaybackSessionHolder by lazy { PlaybackSessionHolder(appContext) }

    val embyService: MediaServerClient by lazy { EmbyService(httpClient) }
    val jellyfinService: MediaServerClient by lazy { JellyfinService(httpClient) }
    val plexService: MediaServerClient by lazy { PlexService(httpClient) }
    val feiNiuService: MediaServerClient by lazy { FeiNiuService(httpClient) }
    val zSpaceService: MediaServerClient by lazy { ZSpaceService(httpClient) }

    /**
     * tmdbScraper and thumbnailGenerator are declared further down, but because they are lazy they
     * are built here on first access. The LocalFileScanner exists only inside this initializer.
     */
    val scanManager: ScanManager by lazy {
        val scanner = LocalFileScanner(appContext)
        ScanManager(
            localScanner = scanner,
            repository = videoRepository,
            tmdb = tmdbScraper,
            thumbnailGenerator = thumbnailGenerator
        )
    }
    val thumbnailGenerator: ThumbnailGenerator by lazy { ThumbnailGenerator(appContext) }
    /**
     * Like playerController, this blocks until the first stored server base URL arrives and passes
     * that value in as a fixed constructor argument.
     */
    val tmdbScraper: TmdbScraper by lazy { TmdbScraper(appContext, httpClient, runBlocking { preferences.serverBaseUrl.first() }) }

    /** 协议层：FTP / WebDAV / SMB / NFS + 网盘。 */
    val ftpService: ProtocolService by lazy { FtpService() }
    /**
     * WebDAV and the drive services share httpClient, while the FTP, SMB and NFS services are
     * built with no arguments.
     */
    val webDavService: ProtocolService by lazy { WebDavService(httpClient) }
    val smbService: ProtocolService by lazy { SmbService() }
    val nfsService: ProtocolService by lazy { NfsService() }
    val hwDriveService: HwDriveService by lazy { HwDriveService(httpClient) }
    val cloudDriveRegistry: CloudDriveRegistry by lazy { CloudDriveRegistry(httpClient) }
    /** 本地 HTTP 代理服务器。 */
    val remoteProxy: RemoteProxyServer by lazy { RemoteProxyServer(httpClient) }
    /** 协议代理路由器，基于 [remoteProxy]。 */
    val protocolRouter: ProtocolProxyRouter by lazy { ProtocolProxyRouter(remoteProxy) }

    /** 源管理：汇总媒体服务器与各协议服务。 */
    val sourceManager: SourceManager by lazy {
        // The five server types and four protocol types listed here are the only map entries. The
        // drive service and the cloud registry are passed separately.
        SourceManager(
            prefs = preferences,
            repository = videoRepository,
            scanManager = scanManager,
            proxyRouter = protocolRouter,
            serverClients = mapOf(
                MediaServerType.EMBY to embyService,
                MediaServerType.JELLYFIN to jellyfinService,
                MediaServerType.PLEX to plexService,
                MediaServerType.FEINIU to feiNiuService,
                MediaServerType.ZSPACE to zSpaceService,
            ),
            protocolServices = mapOf(
                MediaSourceType.WEBDAV to webDavService,
                MediaSourceType.FTP to ftpService,
                MediaSourceType.SMB to smbService,
                MediaSourceType.NFS to nfsService,
            ),
            hwDrive = hwDriveService,
            cloudRegistry = cloudDriveRegistry
        )
    }

    /** 下载管理器：下载完成后把视频源切换为本地文件。 */
    val downloadManager: DownloadManager by lazy {
        OkHttpDownloadManager(
            context = appContext,
            http = httpClient,
            prefs = preferences,
            onTaskCompleted = { task ->
                // 以 "file://" 前缀的本地路径写回视频源。
                videoRepository.switchVideoSourceToLocal(
                    videoId = task.videoId,
                    localUri = "file://${task.targetFile}",
                    sizeBytes = File(task.targetFile).length()
                )
            }
        )
    }

    /** DLNA 投屏服务。 */
    val dlnaCastService: DlnaCastService by lazy {
        DlnaCastService(appContext)
    }

    // ---- AI 字幕 ----
    /** 字幕资源缓存仓库。 */
    val subtitleCacheStore: SubtitleCacheStore by lazy {
        SubtitleCacheStore(appContext)
    }
    /** 模型下载管理。 */
    val modelManager: ModelManager by lazy {
        ModelManager(appContext, httpClient)
    }
    /** 字幕云服务客户端。 */
    val subtitleCloudService: SubtitleCloudService by lazy {
        SubtitleCloudService(
            http = httpClient,
            cache = subtitleCacheStore,
            prefs = preferences,
        )
    }
    /** AI 字幕任务管理器。 */
    val aiSubtitleTaskManager: AiSubtitleTaskManager by lazy {
        AiSubtitleTaskManager(
            context = appContext,
            modelManager = modelManager,
            cacheStore = subtitleCacheStore,
            cloudService = subtitleCloudService,
        )
    }

    /** 进程级 OkHttp：15s 连接 / 30s 读取超时，附加鉴权拦截器。 */
    val httpClient: OkHttpClient by lazy {
        // OkHttp runs application interceptors in the order they are added, so the auth
        // interceptor sees each request before HostOverrides.interceptor does.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(preferences) { authRepository })
            .addInterceptor(HostOverrides.interceptor)
            .build()
    }

    /**
     * The init block runs after the property initializers above it, so appScope already exists
     * when the launches below use it. The host override read blocks construction until the first
     * stored value arrives.
     */
    init {
        // The stored host overrides apply from the start; AppPreferences.setHostOverrides applies later writes.
        HostOverrides.map = runBlocking { preferences.hostOverrides.first() }
        // 收藏迁移：按视频 id 查出 videoSrc；查不到、为空白或出错时返回 null。
        appScope.launch {
            // The two migrations are launched separately, so neither waits for the other and their
            // relative order is not fixed.
            preferences.migrateFavoritesToSrc { videoId ->
                runCatching {
                    videoRepository.getById(videoId)?.videoSrc?.takeIf { it.isNotBlank() }
                }.getOrNull()
            }
        }
        // ASR 档位一次性迁移（V2）。
        appScope.launch {
            // This runs on Dispatchers.IO through appScope, so the constructor can return before
            // the migration finishes.
            preferences.migrateAsrTierV2()
        }
    }
}
