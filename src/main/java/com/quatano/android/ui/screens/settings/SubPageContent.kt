/*
 * Renders the settings content for one sub-page id: the top-level list, appearance, playback
 * numbers, the download task list, AI subtitle models or account. Values are read from
 * SettingsViewModel flows with collectAsState, and edits go straight back through its setters. The
 * screen itself only holds a menu flag and each number field's text. Login state comes from the
 * application container's authRepository. The download folder button reaches the picker through
 * LocalPickDownloadDir, so the enclosing screen has to provide it.
 */
package com.quatano.android.ui.screens.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUi
import com.quatano.android.common.utils.aisubtitle.ModelAsset
import com.quatano.android.common.utils.aisubtitle.ModelKind
import com.quatano.android.common.utils.aisubtitle.ModelManager.ModelEntry
import com.quatano.android.common.utils.aisubtitle.ModelManager.ModelStatus
import com.quatano.android.common.utils.aisubtitle.ModelRegistry
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.component.BtnKind
import com.quatano.android.ui.component.SegmentItem
import com.quatano.android.ui.component.UiButton
import com.quatano.android.ui.component.UiIconButton
import com.quatano.android.ui.component.UiSegmentedControl
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.launch

/**
 * 设置一级列表（subPage 为空）或某个子页面。宽屏时左栏的一级列表以 [effectiveSubPage] 标出右侧正在显示的子页面。
 */
@Composable
internal fun SubPageContent(
    subPage: String,
    isWideLayout: Boolean,
    viewModel: SettingsViewModel,
    onSubPage: (String) -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToPurchase: () -> Unit,
    effectiveSubPage: String = subPage,
) {
    // 窄屏底部浮动导航条会盖住内容末尾
    val bottomSpace = if (isWideLayout) 0.dp else 80.dp
    // The downloads page gets a non-scrolling column so its task-list box can take the leftover
    // height with weight(1f). A weight needs a bounded height, which a verticalScroll column does
    // not give.
    when (subPage) {
        "downloads" -> Column(Modifier.fillMaxSize()) {
            // 窄屏的目录行在标题栏里；宽屏标题栏只有标题，目录行放在列表上方
            if (isWideLayout) DownloadDirRow(viewModel)
            // The bottom padding keeps the end of the list clear of the narrow layout's floating
            // bar; on wide layouts it is 0.
            Box(Modifier.weight(1f).padding(bottom = bottomSpace)) { DownloadTaskList(viewModel) }
        }
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DT.SPACE_BASE),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
        ) {
            // "downloads" is handled above, so any other unknown id renders nothing here except
            // the bottom spacer.
            when (subPage) {
                "" -> MainList(isWideLayout, viewModel, onSubPage, effectiveSubPage)
                "appearance" -> AppearancePage(viewModel)
                "playback" -> PlaybackPage(viewModel)
                "ai" -> AiSubtitlePage(viewModel)
                "account" -> AccountPage(onNavigateToLogin, onNavigateToPurchase)
            }
            // Placed after the content so the scroll can bring the last item above the floating
            // bar.
            Spacer(Modifier.height(bottomSpace))
        }
    }
}

/**
 * Draws a header row with the title and, when logged in, a menu holding logout, then one row per
 * sub-page with a live summary. The row whose id equals selected is highlighted only on wide
 * layouts.
 */
@Composable
private fun MainList(isWideLayout: Boolean, viewModel: SettingsViewModel, onSubPage: (String) -> Unit, selected: String) {
    // The cast assumes the application is AVPlayerApplication. Its auth flows drive both the
    // logout menu and the account row's summary.
    val auth = (LocalContext.current.applicationContext as AVPlayerApplication).container.authRepository
    val loggedIn by auth.isLoggedIn.collectAsState()
    val user by auth.cachedUser.collectAsState()
    // The scope follows this composition, so a logout started from the menu is cancelled if
    // MainList leaves the screen.
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().height(DT.HEIGHT_HEADER), verticalAlignment = Alignment.CenterVertically) {
        Text(I18n.t("设置"), fontSize = DT.FONT_HEADLINE.sp, fontWeight = FontWeight.Medium, color = DT.TEXT_PRIMARY, modifier = Modifier.weight(1f))
        // 主菜单 ⋮：登录后可退出登录
        if (loggedIn) {
            Box {
                UiIconButton(Icons.Filled.MoreVert, I18n.t("操作"), { menuOpen = true })
                // The menu closes on dismiss, and also on the item tap before the logout coroutine
                // starts.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(I18n.t("退出登录")) },
                        onClick = { menuOpen = false; scope.launch { logoutFromMainMenu(auth) } },
                    )
                }
            }
        }
    }
    val theme by viewModel.themeMode.collectAsState()
    val dirResolved by viewModel.downloadDirResolved.collectAsState()
    // Each Triple is (id, label, summary), and the id is what onSubPage receives and what selected
    // is compared with. The account summary is the username when logged in, or empty when
    // cachedUser is null, which hides SettingsRow's second line.
    val entries = listOf(
        Triple("appearance", I18n.t("外观"), themeLabel(theme)),
        Triple("playback", I18n.t("播放偏好"), I18n.t("快进退秒数") + " · " + I18n.t("字幕设置")),
        Triple("downloads", I18n.t("我的下载"), dirResolved),
        Triple("ai", I18n.t("AI 字幕"), I18n.t("识别模型") + " · GPU"),
        Triple("account", I18n.t("账号与会员"), if (loggedIn) user?.username.orEmpty() else I18n.t("登录账号")),
    )
    for ((id, label, summary) in entries) {
        // Example: wide layout with selected "appearance" highlights the first row; on narrow
        // layouts no row is highlighted.
        SettingsRow(label, summary, selected = isWideLayout && id == selected) { onSubPage(id) }
    }
}

/**
 * Any mode other than "light" or "dark", including "system", shows the follow-system label.
 */
private fun themeLabel(mode: String) = when (mode) {
    "light" -> I18n.t("浅色")
    "dark" -> I18n.t("深色")
    else -> I18n.t("跟随系统")
}

/**
 * A card row: ACCENT_SOFT marks selection, the click handler is attached only when onClick is
 * non-null, and an empty summary leaves out the second line.
 */
@Composable
private fun SettingsRow(label: String, summary: String, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) DT.ACCENT_SOFT else DT.BG_CARD, RoundedCornerShape(DT.RADIUS_MD))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(DT.SPACE_MD),
    ) {
        Text(label, fontSize = DT.FONT_BODY.sp, fontWeight = FontWeight.Medium, color = DT.TEXT_PRIMARY)
        if (summary.isNotEmpty()) {
            Text(summary, fontSize = DT.FONT_SM.sp, color = DT.TEXT_TERTIARY, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The top padding adds a gap above each section on top of the parent column's spacing.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = DT.FONT_TITLE.sp, fontWeight = FontWeight.Medium, color = DT.TEXT_PRIMARY, modifier = Modifier.padding(top = DT.SPACE_MD))
}

@Composable
private fun AppearancePage(viewModel: SettingsViewModel) {
    val theme by viewModel.themeMode.collectAsState()
    val language by viewModel.language.collectAsState()
    SectionTitle(I18n.t("主题模式"))
    // The segment ids "system", "light" and "dark" are the values written through setThemeMode,
    // and the same values that themeLabel maps.
    UiSegmentedControl(
        listOf(SegmentItem("system", I18n.t("跟随系统")), SegmentItem("light", I18n.t("浅色")), SegmentItem("dark", I18n.t("深色"))),
        theme, { viewModel.setThemeMode(it.id) }, Modifier.fillMaxWidth(),
    )
    // The language ids "system", "zh" and "en" are written through setLanguage.
    SectionTitle(I18n.t("语言"))
    // 语言名按其自身文字显示
    UiSegmentedControl(
        listOf(SegmentItem("system", I18n.t("跟随系统")), SegmentItem("zh", "中文"), SegmentItem("en", "English")),
        language, { viewModel.setLanguage(it.id) }, Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PlaybackPage(viewModel: SettingsViewModel) {
    // Each field shows the stored string and writes every edit straight through the matching
    // setter.
    NumberSetting(I18n.t("快进退秒数"), viewModel.fastForwardSeconds.collectAsState().value, viewModel::setFastForwardSeconds)
    NumberSetting(I18n.t("字幕大小"), viewModel.subtitleSize.collectAsState().value, viewModel::setSubtitleSize)
    NumberSetting(I18n.t("字幕高度"), viewModel.subtitlePosition.collectAsState().value, viewModel::setSubtitlePosition)
    NumberSetting(I18n.t("字幕偏移(毫秒)"), viewModel.subtitleOffset.collectAsState().value, viewModel::setSubtitleOffset)
}

/**
 * A text field bound to one stored string setting, holding a local copy of the text while the user
 * types.
 */
@Composable
private fun NumberSetting(label: String, value: String, onChange: (String) -> Unit) {
    // 本地文本随存储值更新，输入即保存
    var text by remember { mutableStateOf(value) }
    // Keyed on value, so the field picks up a stored value that changed from outside; remember
    // alone would keep the first value forever.
    LaunchedEffect(value) { text = value }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = DT.FONT_BODY.sp, color = DT.TEXT_PRIMARY, modifier = Modifier.weight(1f))
        // The filter keeps only digits and '-': typing "12a" leaves "12", and "-3" stays. The
        // filtered text, even an empty one, is passed to onChange.
        OutlinedTextField(
            value = text,
            onValueChange = { v -> text = v.filter { it.isDigit() || it == '-' }; onChange(text) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(120.dp),
        )
    }
}

/** 下载目录：当前位置（默认或已选）、恢复默认、选择。 */
@Composable
private fun DownloadDirRow(viewModel: SettingsViewModel) {
    // dir is the stored setting, where blank means the default folder; dirResolved is the path
    // actually shown.
    val dir by viewModel.downloadDir.collectAsState()
    val dirResolved by viewModel.downloadDirResolved.collectAsState()
    val pick = LocalPickDownloadDir.current
    val isCustomDir = dir.isNotBlank()
    Row(Modifier.fillMaxWidth().padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_SM), verticalAlignment = Alignment.CenterVertically) {
        Text(I18n.t("下载目录"), fontSize = DT.FONT_BODY.sp, color = DT.TEXT_PRIMARY)
        Spacer(Modifier.width(DT.SPACE_SM))
        Text(dirResolved, fontSize = DT.FONT_SM.sp, color = DT.TEXT_TERTIARY, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // Writing "" returns to the default folder; the button is disabled when no custom folder
        // is set.
        TextButton(onClick = { viewModel.setDownloadDir("") }, enabled = isCustomDir) { DefaultDirLabel(isCustomDir) }
        // pick comes from LocalPickDownloadDir; without a provider it is the default empty lambda,
        // and the button does nothing.
        UiButton(I18n.t("选择"), pick, small = true)
    }
}

/**
 * Shows the running generation task with a cancel button, if there is one. Then, for ASR and MT,
 * it shows a section listing the registry's assets of that kind with their download state, plus a
 * GPU switch.
 */
@Composable
private fun AiSubtitlePage(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    val models by viewModel.aiModels.collectAsState()
    val tier by viewModel.aiAsrTier.collectAsState()
    val asrGpu by viewModel.aiAsrGpuAccelerated.collectAsState()
    val mtGpu by viewModel.aiMtGpuAccelerated.collectAsState()
    val task by viewModel.aiTask.collectAsState()
    val message by viewModel.aiMessage.collectAsState()
    // Keyed on the message text: each new non-empty message shows one toast and is then handed
    // back through consumeAiMessage.
    LaunchedEffect(message) {
        if (message.isNotEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeAiMessage()
        }
    }

    // 进行中的生成任务
    task?.let { running ->
        SectionTitle(I18n.t("生成中任务"))
        // Shown only while task is non-null; the stage text comes from AiSubtitleUi.stageText.
        Row(Modifier.fillMaxWidth().background(DT.BG_CARD, RoundedCornerShape(DT.RADIUS_MD)).padding(DT.SPACE_MD), verticalAlignment = Alignment.CenterVertically) {
            Text(AiSubtitleUi.stageText(running), fontSize = DT.FONT_BODY_SM.sp, color = DT.TEXT_SECONDARY, modifier = Modifier.weight(1f))
            UiButton(I18n.t("取消生成"), viewModel::cancelAiTask, kind = BtnKind.Danger, small = true)
        }
    }

    // Each AiSection is destructured; gpu pairs the switch's current state with its setter, so one
    // loop body serves both kinds.
    for ((kind, title, note, gpu) in listOf(
        AiSection(ModelKind.ASR, I18n.t("语音识别"), I18n.t("识别在本机完成，不上传任何音频"), asrGpu to viewModel::setAiAsrGpuAccelerated),
        AiSection(ModelKind.MT, I18n.t("翻译"), I18n.t("翻译在本机完成（Qwen3），生成双语字幕前需先下载翻译模型"), mtGpu to viewModel::setAiMtGpuAccelerated),
    )) {
        SectionTitle(title)
        Text(note, fontSize = DT.FONT_SM.sp, color = DT.TEXT_TERTIARY)
        for (asset in ModelRegistry.assets.values.filter { it.kind == kind }) {
            // 识别档位：点选识别模型（VAD 随识别模型使用，不是档位）
            val isTier = kind == ModelKind.ASR && asset.id != ModelRegistry.ID_ASR_VAD
            // A model missing from models counts as NONE, so it shows a download button. Only ASR
            // tier rows get onSelect; VAD and MT rows are not clickable and never marked in use.
            ModelRow(
                asset, models[asset.id] ?: ModelEntry(asset.id, ModelStatus.NONE), inUse = isTier && asset.id == tier,
                onSelect = if (isTier) { { viewModel.setAiAsrTier(asset.id) } } else null, viewModel = viewModel,
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.t("GPU 加速（Vulkan）"), fontSize = DT.FONT_BODY.sp, color = DT.TEXT_PRIMARY, modifier = Modifier.weight(1f))
            Switch(checked = gpu.first, onCheckedChange = gpu.second)
        }
    }
    Text(I18n.t("GPU 在多数设备上更快；异常时切回 CPU。生成任务启动时生效"), fontSize = DT.FONT_SM.sp, color = DT.TEXT_TERTIARY)
}

/**
 * One section of the AI page: model kind, heading, note, and the GPU switch's state with its
 * setter.
 */
private data class AiSection(val kind: ModelKind, val title: String, val note: String, val gpu: Pair<Boolean, (Boolean) -> Unit>)

/**
 * Shows one model's label, status line and actions, chosen by entry.status. NONE or FAILED gives a
 * download button; DOWNLOADING gives cancel plus a progress bar. PAUSED gives resume plus delete,
 * and READY gives delete only.
 */
@Composable
private fun ModelRow(asset: ModelAsset, entry: ModelEntry, inUse: Boolean, onSelect: (() -> Unit)?, viewModel: SettingsViewModel) {
    /**
     * Two known ids get a readable label; every other asset shows its file name.
     */
    val name = when (asset.id) {
        ModelRegistry.ID_ASR_TINY -> I18n.t("Whisper 极速版 · 约 74MB")
        ModelRegistry.ID_MT_0_6B -> I18n.t("Qwen3-0.6B 轻量版 · 约 462MB")
        else -> asset.fileName
    }
    val status = when (entry.status) {
        ModelStatus.NONE -> I18n.t("未下载")
        // Example: percent 42 gives the downloading label followed by " 42%".
        ModelStatus.DOWNLOADING -> I18n.t("下载中") + " ${entry.percent}%"
        ModelStatus.PAUSED -> I18n.t("已暂停") + " ${entry.percent}% · " + I18n.t("可续传")
        ModelStatus.READY -> I18n.t("已下载")
        ModelStatus.FAILED -> AiSubtitleUi.errorText(entry.error)
    }
    Column(
        Modifier.fillMaxWidth()
            .background(if (inUse) DT.ACCENT_SOFT else DT.BG_CARD, RoundedCornerShape(DT.RADIUS_MD))
            .then(if (onSelect != null) Modifier.clickable(onClick = onSelect) else Modifier)
            .padding(DT.SPACE_MD),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = DT.FONT_BODY.sp, color = DT.TEXT_PRIMARY)
                // The in-use suffix is added after the status, and a FAILED status is drawn in the
                // error colour.
                Text(if (inUse) status + " · " + I18n.t("当前使用") else status, fontSize = DT.FONT_SM.sp,
                    color = if (entry.status == ModelStatus.FAILED) DT.ERROR else DT.TEXT_SECONDARY)
            }
            when (entry.status) {
                ModelStatus.NONE, ModelStatus.FAILED -> UiButton(I18n.t("下载"), { viewModel.downloadAiModel(asset.id) }, small = true)
                ModelStatus.DOWNLOADING -> UiButton(I18n.t("取消"), { viewModel.cancelAiModelDownload(asset.id) }, kind = BtnKind.Secondary, small = true)
                // Resuming calls the same downloadAiModel as a fresh download.
                ModelStatus.PAUSED -> UiButton(I18n.t("继续下载"), { viewModel.downloadAiModel(asset.id) }, small = true)
                ModelStatus.READY -> Unit
            }
            // Delete appears for a paused download and for a finished one.
            if (entry.status == ModelStatus.PAUSED || entry.status == ModelStatus.READY) {
                Spacer(Modifier.width(DT.SPACE_SM))
                UiButton(I18n.t("删除"), { viewModel.deleteAiModel(asset.id) }, kind = BtnKind.TextOnly, small = true)
            }
        }
        if (entry.status == ModelStatus.DOWNLOADING) {
            // A negative fraction, such as -1, is drawn as 0.
            LinearProgressIndicator(
                progress = { entry.fraction.coerceAtLeast(0f) },
                color = DT.ACCENT,
                trackColor = DT.PROGRESS_BUFFER,
                modifier = Modifier.fillMaxWidth().padding(top = DT.SPACE_SM).height(4.dp),
            )
        }
    }
}

/**
 * Account rows: both the user row and the sign-in row call onNavigateToLogin, and the purchase row
 * is always shown.
 */
@Composable
private fun AccountPage(onNavigateToLogin: () -> Unit, onNavigateToPurchase: () -> Unit) {
    val auth = (LocalContext.current.applicationContext as AVPlayerApplication).container.authRepository
    val loggedIn by auth.isLoggedIn.collectAsState()
    val user by auth.cachedUser.collectAsState()
    Spacer(Modifier.height(DT.SPACE_SM))
    // 已登录：账号名与套餐，点开为账号面板；未登录：去登录
    if (loggedIn) {
        // A null user or a null plan counts as "free"; any other plan string shows the member
        // label.
        SettingsRow(user?.username.orEmpty(), I18n.t(if ((user?.plan ?: "free") == "free") "免费版" else "会员"), onClick = onNavigateToLogin)
    } else {
        SettingsRow(I18n.t("登录账号"), I18n.t("登录后解锁云端刮削"), onClick = onNavigateToLogin)
    }
    SettingsRow(I18n.t("开通会员"), I18n.t("会员解锁云端刮削"), onClick = onNavigateToPurchase)
}
