/*
 * Exposes app preferences, download tasks and AI subtitle model and task state to the settings
 * screen as StateFlows, and passes user edits back to the preference store, download manager and
 * AI managers. Each exposed flow uses WhileSubscribed(5000): upstream collection stops five
 * seconds after the last collector leaves, and the given initial value shows until the first
 * emission. Setters mostly launch in viewModelScope, so writes are asynchronous and the screen
 * sees them only once the preference flow re-emits. AI errors go through one message flow that the
 * screen clears with consumeAiMessage.
 */
package com.quatano.android.ui.screens.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager.Stage
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUi
import com.quatano.android.common.utils.aisubtitle.ModelManager
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the application class to be AVPlayerApplication; any other Application
     * fails here while the view model is being constructed.
     */
    private val container = (app as AVPlayerApplication).container
    private val prefs = container.preferences
    private val downloadManager = container.downloadManager

    val themeMode = prefs.themeMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "dark")
    val language = prefs.language.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "system")
    val downloadDir = prefs.downloadDir.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    /**
     * The preference value serves only as a trigger. Each change re-reads
     * downloadManager.downloadRootPath, so the screen shows the path the manager resolves, not the
     * raw stored string.
     */
    val downloadDirResolved = prefs.downloadDir
        .map { downloadManager.downloadRootPath }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), downloadManager.downloadRootPath)
    val fastForwardSeconds = prefs.fastForwardSeconds.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "15")
    // 字幕大小/位置/偏移即播放器字幕样式(sub_size/sub_position/sub_offset),两处读写同一份
    val subtitleSize = prefs.captionStyle.map { "${it.size}" }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "22")
    val subtitlePosition = prefs.captionStyle.map { "${it.position}" }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "40")
    val subtitleOffset = prefs.captionStyle.map { "${it.offsetMs}" }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "0")
    val downloadTasks = downloadManager.tasks.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setThemeMode(mode: String) { viewModelScope.launch { prefs.setThemeMode(mode) } }
    /**
     * I18n.lang changes only after the preference write finishes, in the same coroutine.
     */
    fun setLanguage(lang: String) { viewModelScope.launch { prefs.setLanguage(lang); I18n.lang = AppLanguage.from(lang) } }
    /**
     * Surrounding whitespace is trimmed before saving. A blank entry is stored as an empty string.
     */
    fun setDownloadDir(path: String) { viewModelScope.launch { prefs.setDownloadDir(path.trim()) } }
    fun setFastForwardSeconds(v: String) { viewModelScope.launch { prefs.setFastForwardSeconds(v) } }
    /**
     * Input that isn't an integer, such as "12a" or "", yields null from toIntOrNull and no write
     * is made. The same rule applies to position and offset.
     */
    fun setSubtitleSize(v: String) { v.toIntOrNull()?.let { viewModelScope.launch { prefs.setCaptionSize(it) } } }
    fun setSubtitlePosition(v: String) { v.toIntOrNull()?.let { viewModelScope.launch { prefs.setCaptionPosition(it) } } }
    fun setSubtitleOffset(v: String) { v.toIntOrNull()?.let { viewModelScope.launch { prefs.setCaptionOffset(it) } } }
    fun pauseDownload(taskId: Long) { viewModelScope.launch { downloadManager.pause(taskId) } }
    fun resumeDownload(taskId: Long) { viewModelScope.launch { downloadManager.resume(taskId) } }
    /**
     * Unlike pause and resume, cancel runs directly on the caller's thread without launching a
     * coroutine.
     */
    fun cancelDownload(taskId: Long) { downloadManager.cancel(taskId) }

    // --- AI 字幕（模型管理 + 体验开关 + 任务控制）---
    private val modelManager = container.modelManager
    private val aiManager = container.aiSubtitleTaskManager

    /**
     * Holds at most one pending message. An empty string means nothing to show, and a newer
     * message replaces one not yet consumed.
     */
    private val _aiMessage = MutableStateFlow("")
    val aiMessage: StateFlow<String> = _aiMessage

    fun consumeAiMessage() { _aiMessage.value = "" }

    val aiModels = modelManager.states
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val aiAsrTier = prefs.aiAsrTier.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "asr-tiny")
    val aiAsrGpuAccelerated = prefs.aiAsrGpuAccelerated
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val aiMtGpuAccelerated = prefs.aiMtGpuAccelerated
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    // 进行中的任务（终态不展示）
    val aiTask = aiManager.state
        .map { if (isTaskStageRunning(it.stage)) it else null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun setAiAsrTier(tier: String) { viewModelScope.launch { prefs.setAiAsrTier(tier) } }
    fun setAiAsrGpuAccelerated(enabled: Boolean) { viewModelScope.launch { prefs.setAiAsrGpuAccelerated(enabled) } }
    fun setAiMtGpuAccelerated(enabled: Boolean) { viewModelScope.launch { prefs.setAiMtGpuAccelerated(enabled) } }
    fun cancelAiTask() { aiManager.cancel() }
    fun deleteAiModel(id: String) {
        // A false result from deleteModel is reported as the model being in use. A successful
        // delete sets no message.
        if (!modelManager.deleteModel(id)) {
            _aiMessage.value = I18n.t("模型使用中，无法删除")
        }
    }

    fun downloadAiModel(id: String) {
        viewModelScope.launch {
            try {
                modelManager.ensureDownloaded(id)
            } catch (e: ModelManager.ModelException) {
                // The exception's code is turned into localized text by AiSubtitleUi.
                _aiMessage.value = AiSubtitleUi.errorText(e.code)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it propagates instead of falling into the generic
                // catch below and showing as a download failure.
                throw e
            } catch (_: Exception) {
                _aiMessage.value = I18n.t("模型下载失败")
            }
        }
    }

    fun cancelAiModelDownload(id: String) {
        modelManager.cancelDownload(id)
    }

    /**
     * Any other stage, such as a finished or failed one, makes aiTask emit null, which hides the
     * task.
     */
    private fun isTaskStageRunning(stage: Stage): Boolean = stage == Stage.DOWNLOADING_MODEL ||
        stage == Stage.EXTRACTING || stage == Stage.RECOGNIZING || stage == Stage.TRANSLATING
}
