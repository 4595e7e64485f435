/*
 * Builds the app-wide AppContainer in onCreate, then configures the global Coil image loader and
 * the I18n language from it, and launches stale subtitle-work cleanup on the container's scope.
 * The container must be assigned first, since setupCoil, setupI18n and MainActivity all read it.
 * WorkManager gets a default configuration here.
 */
package com.quatano.android

import android.app.Application
import androidx.work.Configuration
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.common.utils.i18n.I18nDict
import com.quatano.android.data.AppContainer
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.impl.FeiNiuAuthInterceptor
import com.quatano.android.server.impl.FeiNiuService
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull
import kotlin.io.resolve

/**
 * Application 入口：手动 DI 容器 + Coil 全局海报加载器。
 */
class AVPlayerApplication : Application(), Configuration.Provider {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /** WorkManager starts on demand with this (no manifest merge brings its initializer), for DownloadWorker. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        setupCoil()
        setupI18n()
        // 清理上次未完成的 work
        container.appScope.launch {
            container.subtitleCacheStore.cleanupStaleWork()
        }
    }

    /** I18n 初始化：注册字典 + 读取已保存语言（缺省 system） */
    private fun setupI18n() {
        I18n.register(I18nDict.build())
        // runBlocking holds the main thread until the first stored language arrives, and a missing
        // value falls back to "system".
        val savedLang = runBlocking { container.preferences.language.firstOrNull() } ?: "system"
        I18n.lang = AppLanguage.from(savedLang)
    }

    private fun setupCoil() {
        // 复用 OkHttp client，飞牛海报需附加鉴权拦截器
        val imageClient = container.httpClient.newBuilder()
            .addInterceptor(
                FeiNiuAuthInterceptor(
                    configs = { container.sourceManager.serverConfigs().filter { it.mediaType == MediaServerType.FEINIU } },
                    feiNiu = { container.feiNiuService as? FeiNiuService }
                )
            )
            .build()

        val loader = ImageLoader.Builder(this)
            .okHttpClient(imageClient)
            .memoryCache {
                // Caps the in-memory cache at 15% of the app's available memory.
                MemoryCache.Builder(this).maxSizePercent(0.15).build()
            }
            .diskCache {
                // Posters go to cacheDir/coil-poster, and because respectCacheHeaders is false
                // they are cached regardless of server cache headers.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil-poster"))
                    .build()
            }
            .crossfade(false)
            .respectCacheHeaders(false)
            .build()

        // Installs this loader globally for Coil requests that don't pass their own loader.
        Coil.setImageLoader(loader)
    }
}
