/*
 * Builds the full-screen player page from the view model's state flows: the video surface,
 * captions, top and bottom control bars, a right-hand side panel, a detail panel and the casting
 * prompts. User actions go straight to view-model calls. Purely visual state (whether controls
 * show, which panel is open, the slider drag position, caption text) lives in local Compose state.
 * Effects keyed on the engine, aspect, orientation and notch preference apply window and engine
 * settings, and their dispose steps restore them. Only Media3 is sized here through scaleRect and
 * captioned through a player listener; other engines get the whole area.
 */
package com.quatano.android.ui.screens.player

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.navigation.NavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.FormatUtil
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.player.Media3PlayerEngine
import com.quatano.android.ui.component.UiButton
import com.quatano.android.ui.component.UiChip
import com.quatano.android.ui.component.UiIconButton
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.delay

/**
 * The speed menu highlights a chip by exact float equality with state.speed, so a speed that is
 * not in this list highlights no chip.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)
// 显示比例:名字即引擎 setAspect 的 mode
private val ASPECTS = listOf("原始比例", "按宽度全屏", "按高度全屏", "4:3", "16:9", "拉伸全屏", "自定义比例")

/**
 * 全屏播放页:画面(SurfaceView;Media3 按 [ScaleRect] 摆放,mpv 自己按比例出画)、控制栏、
 * 悬浮菜单(倍速/字幕/音轨/比例)、播放设置、详情侧栏与 DLNA 投屏弹窗。
 */
@Composable
fun PlayerScreen(
    navController: NavController,
    videoId: Long,
    viewModel: PlayerViewModel = viewModel(
        key = "player-$videoId",
        factory = PlayerViewModel.Factory(LocalContext.current.applicationContext as Application, videoId),
    ),
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val prefs = (context.applicationContext as AVPlayerApplication).container.preferences
    val state by viewModel.state.collectAsState()
    val engineName by viewModel.engineName.collectAsState()
    val subtitleTracks by viewModel.subtitleTracks.collectAsState()
    val audioTracks by viewModel.audioTracks.collectAsState()
    val videoTrack by viewModel.videoTrack.collectAsState()
    val captionStyle by viewModel.captionStyle.collectAsState()
    val mirror by viewModel.screenMirror.collectAsState()
    val listenVideo by viewModel.listenVideo.collectAsState()
    val avoidNotch by viewModel.avoidNotch.collectAsState()
    val aspect by viewModel.aspectRatio.collectAsState()
    val scalePct by viewModel.scaleCustomPct.collectAsState()
    val dlnaOpen by viewModel.dlnaOpen.collectAsState()
    val dlnaCasting by viewModel.dlnaCasting.collectAsState()
    val dlnaDeviceName by viewModel.dlnaDeviceName.collectAsState()
    val syncing by viewModel.subtitleSyncing.collectAsState()
    val toast by viewModel.toast.collectAsState()
    val aiUi by viewModel.aiUi.collectAsState()
    val aiSkip by viewModel.aiSkipTranslation.collectAsState()
    // The preference is stored as a string; a value that does not parse falls back to 15 seconds.
    // The result drives both the seek step and the rewind and forward button labels.
    val seekSeconds = prefs.fastForwardSeconds.collectAsState("15").value.toLongOrNull() ?: 15L
    // Re-read whenever the engine name changes, so every effect and the surface keyed on engine
    // restart after an engine switch.
    val engine = remember(engineName) { viewModel.engine }
    var showControls by remember { mutableStateOf(true) }
    var overlay by remember { mutableStateOf(PlayerOverlayMenu.NONE) }
    // Held as a MutableState object rather than a delegated var, so the same holder can be passed
    // to ShowSettingsCollector and written from inside lambdas.
    val showSettings = remember { mutableStateOf(false) }
    var showDetail by remember { mutableStateOf(false) }
    // rememberSaveable keeps the choice when the activity is recreated, which can happen because
    // of the rotation this flag itself requests.
    var landscape by rememberSaveable { mutableStateOf(true) }
    // Caption text for Media3 only; it stays empty for other engines because no listener is
    // attached for them.
    var cues by remember { mutableStateOf("") }

    // 拉伸全屏时 mpv 拉满画面;换比例、换引擎或离开时复原
    DisposableEffect(engine, aspect) {
        engine.setFillSurface(aspect == "拉伸全屏")
        // When engine or aspect changes, Compose disposes the old handle before setFillSurface
        // runs again for the new values.
        EngineDisposable(engine)
    }
    // 投屏弹窗打开时收起播放设置
    LaunchedEffect(viewModel) { viewModel.dlnaOpen.collect(ShowSettingsCollector(showSettings)) }
    // With a non-Activity context, the orientation and cutout settings are left untouched.
    if (activity != null) {
        DisposableEffect(activity, landscape) {
            // The previous orientation is captured before it is overwritten, so the disposable can
            // put it back when this effect ends.
            val prev = activity.requestedOrientation
            activity.requestedOrientation =
                if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            OrientationDisposable(activity, prev)
        }
        DisposableEffect(activity, avoidNotch) {
            // Below API 28 the cutout mode does not exist; the 0 is only a placeholder and is
            // never written back on those versions.
            val prevCutout = if (Build.VERSION.SDK_INT >= 28) activity.window.attributes.layoutInDisplayCutoutMode else 0
            // The modified attributes are assigned back to window.attributes; that assignment is
            // what makes the window apply the new cutout mode.
            if (Build.VERSION.SDK_INT >= 28) activity.window.attributes = activity.window.attributes.apply {
                layoutInDisplayCutoutMode = if (avoidNotch) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Restores the cutout mode seen when the effect started, whether the preference
            // changed or the page left.
            onDispose {
                if (Build.VERSION.SDK_INT >= 28) activity.window.attributes = activity.window.attributes.apply {
                    layoutInDisplayCutoutMode = prevCutout
                }
            }
        }
    }
    // Media3 不画字幕:本页按字幕样式画它的 cue
    DisposableEffect(engine) {
        // Null for any engine other than Media3, and then both addListener and removeListener are
        // skipped.
        val exo = (engine as? Media3PlayerEngine)?.exoPlayer
        val listener = object : Player.Listener {
            // Each cue of the group becomes one line; a cue without text contributes an empty
            // line.
            override fun onCues(cueGroup: CueGroup) { cues = cueGroup.cues.joinToString("\n") { it.text ?: "" } }
        }
        exo?.addListener(listener)
        // Clears the text on dispose, so captions from the previous engine do not stay on screen
        // after a switch.
        onDispose { exo?.removeListener(listener); cues = "" }
    }
    // Keyed on the message, so a new toast restarts the 3-second timer; a blank toast starts no
    // timer.
    if (toast.isNotBlank()) LaunchedEffect(toast) { delay(3000); viewModel.consumeToast() }
    // The picker accepts any MIME type; a null URI (the user backed out) imports nothing.
    val pickSubtitle = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importExternalSubtitle)
    }
    // Tapping the chip of the open menu closes it. Opening any menu also hides playback settings,
    // so the side panel never shows both.
    val openPanel = { menu: PlayerOverlayMenu -> overlay = if (overlay == menu) PlayerOverlayMenu.NONE else menu; showSettings.value = false }

    // The video area takes all width the detail panel does not use; the panel sits to its right
    // when shown.
    Row(Modifier.fillMaxSize().background(Color.Black)) {
        // clipToBounds is needed because scaleRect can return a rect larger than the box, with
        // negative offsets.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
            val density = LocalDensity.current
            // The player area in pixels, at origin 0,0, used as the box for scaleRect.
            val box = with(density) { ScaleRect(0, 0, maxWidth.roundToPx(), maxHeight.roundToPx()) }
            // Media3 gets a computed rect. Other engines get the full box and apply aspect
            // themselves.
            val rect = if (viewModel.isMedia3) scaleRect(aspect, scalePct, box, videoTrack.width, videoTrack.height) else box
            // key(engine) rebuilds the SurfaceView on an engine switch, so the new engine's
            // PlayerSurfaceCallback is attached to a fresh surface. In listen mode no surface
            // exists.
            if (!listenVideo) key(engine) {
                AndroidView(
                    factory = { SurfaceView(it).apply { holder.addCallback(PlayerSurfaceCallback(engine)) } },
                    update = { it.scaleX = if (mirror) -1f else 1f },
                    modifier = Modifier.offset { IntOffset(rect.x, rect.y) }
                        .wrapContentSize(Alignment.TopStart, unbounded = true)
                        .size(with(density) { rect.w.toDp() }, with(density) { rect.h.toDp() }),
                )
            } else Text(I18n.t("听视频"), color = DT.OVERLAY_TEXT, modifier = Modifier.align(Alignment.Center))
            // Bottom padding is position × 0.004 of the area height, with position clamped to
            // 0–200. So 50 lifts captions by 20% of the height, and 200 lifts them by at most 80%.
            if (cues.isNotBlank()) Text(
                cues, color = Color(captionStyle.color), fontSize = captionStyle.size.sp, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = maxHeight * (captionStyle.position.coerceIn(0, 200) * 0.004f)),
            )
            // 单击显隐控制栏,双击播放/暂停,长按 3 倍速
            Box(Modifier.fillMaxSize().pointerInput(viewModel) {
                // Declared after the video and captions and before the controls, so taps on bare
                // video reach this handler while buttons on top handle their own clicks.
                detectTapGestures(
                    onTap = { showControls = !showControls; overlay = PlayerOverlayMenu.NONE; showSettings.value = false },
                    onDoubleTap = { viewModel.togglePlayPause() },
                    onPress = { pressSpeedBoost(viewModel, it) },
                )
            })
            // Both bars exist only while controls are visible; hiding them also drops the drag
            // state remembered below.
            if (showControls) {
                Row(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().background(DT.OVERLAY_BG).padding(horizontal = DT.SPACE_SM),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiIconButton(Icons.AutoMirrored.Filled.ArrowBack, I18n.t("返回"), { navController.popBackStack() }, tint = Color.White)
                    // Weight 1 lets the title take the space left after the four icons; single
                    // line.
                    Text(viewModel.currentTitle, color = Color.White, fontSize = DT.FONT_TITLE.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    UiIconButton(Icons.Filled.Cast, I18n.t("投屏"), viewModel::openDlnaCast, tint = Color.White)
                    UiIconButton(Icons.Filled.Info, I18n.t("详情"), { showDetail = !showDetail }, tint = Color.White)
                    // Clearing overlay lets the side panel fall into its NONE branch, which shows
                    // playback settings.
                    UiIconButton(Icons.Filled.Settings, I18n.t("播放设置"), {
                        showSettings.value = !showSettings.value; overlay = PlayerOverlayMenu.NONE
                    }, tint = Color.White)
                }
                // Non-null only while the thumb is dragged. It shadows the live position so
                // playback updates do not pull the thumb back.
                var dragUs by remember { mutableStateOf<Long?>(null) }
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(DT.OVERLAY_BG).padding(horizontal = DT.SPACE_SM)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Positions are microseconds, so they are divided by 1000 before
                        // formatting.
                        Text(FormatUtil.formatDuration((dragUs ?: state.positionUs) / 1000), color = Color.White, fontSize = DT.FONT_SM.sp)
                        // The seek is issued once, when the drag ends, not on every move.
                        // coerceAtLeast(1) keeps the range non-empty while the duration is still
                        // 0.
                        Slider(
                            value = (dragUs ?: state.positionUs).toFloat(),
                            onValueChange = { dragUs = it.toLong() },
                            onValueChangeFinished = { dragUs?.let(viewModel::seekTo); dragUs = null },
                            valueRange = 0f..state.durationUs.coerceAtLeast(1).toFloat(),
                            modifier = Modifier.weight(1f).padding(horizontal = DT.SPACE_SM),
                        )
                        Text(FormatUtil.formatDuration(state.durationUs / 1000), color = Color.White, fontSize = DT.FONT_SM.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DT.SPACE_XS)) {
                        // The seconds value replaces "15" inside the translated text. The rewind
                        // target is clamped at 0, so rewinding 15 s from 10 s goes to 0.
                        UiIconButton(Icons.Filled.FastRewind, I18n.t("快退 15 秒").replace("15", "$seekSeconds"), {
                            viewModel.seekTo((state.positionUs - seekSeconds * 1_000_000).coerceAtLeast(0))
                        }, tint = Color.White)
                        UiIconButton(
                            if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            I18n.t(if (state.isPlaying) "暂停" else "播放"), viewModel::togglePlayPause, tint = Color.White,
                        )
                        UiIconButton(Icons.Filled.FastForward, I18n.t("快进 15 秒").replace("15", "$seekSeconds"), {
                            // Seconds become microseconds (15 → 15,000,000). The target is clamped
                            // to the duration only when it is known (> 0); otherwise it is passed
                            // through unclamped.
                            val to = state.positionUs + seekSeconds * 1_000_000
                            viewModel.seekTo(if (state.durationUs > 0) to.coerceAtMost(state.durationUs) else to)
                        }, tint = Color.White)
                        Spacer(Modifier.weight(1f))
                        UiChip("${state.speed}x", overlay == PlayerOverlayMenu.SPEED, { openPanel(PlayerOverlayMenu.SPEED) })
                        UiChip(I18n.t("字幕"), overlay == PlayerOverlayMenu.SUBTITLE, { openPanel(PlayerOverlayMenu.SUBTITLE) })
                        UiChip(I18n.t("音轨"), overlay == PlayerOverlayMenu.AUDIO, { openPanel(PlayerOverlayMenu.AUDIO) })
                        UiChip(I18n.t("画面比例"), overlay == PlayerOverlayMenu.SCALE, { openPanel(PlayerOverlayMenu.SCALE) })
                        // Flipping landscape re-keys the orientation effect above, which requests
                        // the new orientation and restores the old one.
                        UiIconButton(Icons.Filled.ScreenRotation, I18n.t(if (landscape) "退出全屏" else "全屏"), { landscape = !landscape }, tint = Color.White)
                    }
                }
            }
            // Shown for any open menu or for settings; settings content is the NONE branch, so it
            // only appears when no menu is open.
            if (overlay != PlayerOverlayMenu.NONE || showSettings.value) Column(
                Modifier.align(Alignment.CenterEnd).width(DT.PLAYER_SIDE_PANEL_MIN.dp).fillMaxHeight()
                    .background(DT.OVERLAY_BG).verticalScroll(rememberScrollState()).padding(DT.SPACE_BASE),
                verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
            ) {
                when (overlay) {
                    PlayerOverlayMenu.SPEED -> MenuGrid(I18n.t("倍速"), SPEEDS.map { MenuGridItemSpec("${it}x", state.speed == it) { viewModel.setSpeed(it) } })
                    PlayerOverlayMenu.SUBTITLE -> {
                        // An AI subtitle selection takes precedence, so no embedded track and not
                        // "off" is highlighted while it is selected.
                        val aiSelected = aiUi.selectedPath != null
                        MenuGrid(I18n.t("字幕"), listOf(
                            MenuGridItemSpec(I18n.t("关闭字幕"), !aiSelected && state.selectedSubtitleIndex < 0) { viewModel.selectSubtitle(null) },
                        ) + subtitleTracks.map { t ->
                            MenuGridItemSpec(t.displayName, !aiSelected && state.selectedSubtitleIndex == t.index) { viewModel.selectSubtitle(t.index) }
                        })
                        // An untitled group: the blank title suppresses the header. Sync is
                        // disabled while a sync is running.
                        MenuGrid("", listOf(
                            MenuGridItemSpec(I18n.t("导入外部字幕")) { pickSubtitle.launch(arrayOf("*/*")) },
                            MenuGridItemSpec(I18n.t("同步字幕"), enabled = !syncing) { viewModel.syncCurrentSubtitle() },
                        ))
                        if (aiUi.visible) {
                            // Among cancel, continue and generate, at most one is shown: cancel
                            // while running, continue when resumable, otherwise generate if
                            // allowed. Regenerate shows whenever idle and allowed; the
                            // skip-translation toggle always shows.
                            MenuGrid(aiUi.groupHeader.ifBlank { I18n.t("AI 字幕") }, aiUi.tracks.map { t ->
                                MenuGridItemSpec(t.label, aiUi.selectedPath == t.file.absolutePath) { viewModel.selectAiSubtitle(t) }
                            } + listOfNotNull(
                                MenuGridItemSpec(I18n.t("取消生成")) { viewModel.cancelAiSubtitle() }.takeIf { aiUi.running },
                                MenuGridItemSpec(I18n.t("继续生成")) { viewModel.startAiSubtitle() }.takeIf { !aiUi.running && aiUi.canResume },
                                MenuGridItemSpec(I18n.t("生成 AI 字幕")) { viewModel.startAiSubtitle() }
                                    .takeIf { !aiUi.running && !aiUi.canResume && aiUi.canGenerate },
                                MenuGridItemSpec(I18n.t("重新生成")) { viewModel.regenerateAiSubtitle() }.takeIf { !aiUi.running && aiUi.canRegenerate },
                                MenuGridItemSpec(I18n.t("仅识别不翻译"), aiSkip) { viewModel.setAiSkipTranslation(!aiSkip) },
                            ))
                            // Stage text appears only during generation; the error line appears
                            // whenever errorText is non-null.
                            if (aiUi.running) Text(aiUi.stageText, color = DT.OVERLAY_TEXT, fontSize = DT.FONT_SM.sp)
                            aiUi.errorText?.let { Text(it, color = DT.ERROR, fontSize = DT.FONT_SM.sp) }
                        }
                    }
                    PlayerOverlayMenu.AUDIO -> {
                        // The hint is shown above the grid; the grid still renders with just its
                        // title.
                        if (audioTracks.isEmpty()) Text(I18n.t("当前无可用音轨"), color = DT.OVERLAY_TEXT)
                        MenuGrid(I18n.t("音轨"), audioTracks.map { t ->
                            MenuGridItemSpec(t.displayName, state.selectedAudioIndex == t.index) { viewModel.selectAudio(t.index) }
                        })
                    }
                    PlayerOverlayMenu.SCALE -> {
                        // The chip label is translated, but the untranslated name is what is
                        // compared with aspect and sent to the view model.
                        MenuGrid(I18n.t("画面比例"), ASPECTS.map { MenuGridItemSpec(I18n.t(it), aspect == it) { viewModel.setAspectRatio(it) } })
                        // Local copy, reset whenever the stored percentage changes; the drag only
                        // commits on release, as an integer within 10–400.
                        var pct by remember(scalePct) { mutableStateOf(scalePct.toFloat()) }
                        Text("${I18n.t("自定义比例")} ${pct.toInt()}%", color = DT.OVERLAY_TEXT, fontSize = DT.FONT_SM.sp)
                        Slider(pct, { pct = it }, valueRange = 10f..400f, onValueChangeFinished = { viewModel.setScaleCustom(pct.toInt()) })
                    }
                    PlayerOverlayMenu.NONE -> {
                        // Engine names are compared case-insensitively with the values passed to
                        // switchEngine.
                        MenuGrid(I18n.t("解码方式"), listOf(
                            MenuGridItemSpec(I18n.t("MPV硬解"), engineName.equals("MPV", true)) { viewModel.switchEngine("MPV") },
                            MenuGridItemSpec(I18n.t("系统硬解"), engineName.equals("Media3", true)) { viewModel.switchEngine("Media3") },
                        ))
                        MenuGrid(I18n.t("播放设置"), listOf(
                            MenuGridItemSpec(I18n.t("镜像"), mirror) { viewModel.setScreenMirror(!mirror) },
                            MenuGridItemSpec(I18n.t("听视频"), listenVideo) { viewModel.setListenVideo(!listenVideo) },
                            MenuGridItemSpec(I18n.t("避刘海"), avoidNotch) { viewModel.setAvoidNotch(!avoidNotch) },
                            MenuGridItemSpec(I18n.t("投屏")) { viewModel.openDlnaCast() },
                            MenuGridItemSpec(I18n.t("轨道详情")) { navController.navigate(Routes.VIDEO_TRACK_DETAIL) },
                        ))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = DT.OVERLAY_TEXT)
                            // Volume is applied on every slider move, not only on release.
                            Slider(state.volume, viewModel::setVolume, Modifier.weight(1f))
                        }
                        Text(I18n.t("字幕设置"), color = Color.White, fontSize = DT.FONT_BODY.sp)
                        // Seven swatches from indices 0–6. A swatch gets the accent border when
                        // its ARGB equals the current caption colour.
                        Row(horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
                            (0..6).map(prefs::subColorIndexToArgb).forEach { c ->
                                Box(Modifier.size(DT.ICON_LG).background(Color(c), CircleShape)
                                    .border(2.dp, if (captionStyle.color == c) DT.ACCENT else DT.BORDER, CircleShape)
                                    .clickable { viewModel.updateCaptionStyle { it.copy(color = c) } })
                            }
                        }
                        // Steps of 2 within 8–60, for example 20 → 22, and 60 + 2 stays 60.
                        Stepper(I18n.t("字幕大小"), "${captionStyle.size}") { d -> viewModel.updateCaptionStyle { it.copy(size = (it.size + d * 2).coerceIn(8, 60)) } }
                        // Steps of 10 within 0–200, matching the clamp used for the caption
                        // padding above.
                        Stepper(I18n.t("字幕位置"), "${captionStyle.position}") { d -> viewModel.updateCaptionStyle { it.copy(position = (it.position + d * 10).coerceIn(0, 200)) } }
                        // Steps of 100 ms with no bounds, so the offset can go negative.
                        Stepper(I18n.t("字幕偏移"), "${captionStyle.offsetMs}ms") { d -> viewModel.updateCaptionStyle { it.copy(offsetMs = it.offsetMs + d * 100) } }
                    }
                }
            }
            // Centred over the video while a cast is active, offering stop and device switch.
            if (dlnaCasting) Row(
                Modifier.align(Alignment.Center).background(DT.OVERLAY_BG).padding(DT.SPACE_BASE),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
            ) {
                Text("${I18n.t("正在投屏")} $dlnaDeviceName", color = Color.White)
                UiButton(I18n.t("停止投屏"), viewModel::stopDlnaCasting, small = true)
                UiButton(I18n.t("换设备"), viewModel::openDlnaSwitch, small = true)
            }
            // Placed last in the box, so it draws above the video, the bars and the side panel.
            if (toast.isNotBlank()) Text(
                toast, color = Color.White,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = DT.SPACE_3XL).background(DT.OVERLAY_BG).padding(DT.SPACE_SM),
            )
        }
        // The subtitle label prefers the selected AI track and falls back to the embedded track;
        // it is null when neither matches.
        if (showDetail) PlayerDetailPanel(
            title = viewModel.currentTitle,
            subtitle = aiUi.tracks.firstOrNull { it.file.absolutePath == aiUi.selectedPath }?.label
                ?: subtitleTracks.firstOrNull { it.index == state.selectedSubtitleIndex }?.displayName,
            audio = audioTracks.firstOrNull { it.index == state.selectedAudioIndex }?.displayName,
            onSelectSubtitle = { openPanel(PlayerOverlayMenu.SUBTITLE) },
            modifier = Modifier.width(DT.PLAYER_SIDE_PANEL_MIN.dp),
        )
    }
    // Outside the Row, so the dialog covers the whole page rather than only the video area.
    if (dlnaOpen) DlnaCastDialog(viewModel, onDismiss = viewModel::dismissDlnaCast)
}

/** 一组可选项:标题 + 按 [MenuGridItemSpec] 排开的选项 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MenuGrid(title: String, items: List<MenuGridItemSpec>) {
    // A blank title omits the heading, as the import and sync group does.
    Column(verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
        if (title.isNotBlank()) Text(title, color = Color.White, fontSize = DT.FONT_BODY.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM), verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
            // Items without onClick render as chips whose tap does nothing.
            items.forEach { UiChip(it.label, it.selected, { it.onClick?.invoke() }, enabled = it.enabled) }
        }
    }
}

/** 字幕样式的一项:减 / 当前值 / 加,[onStep] 收到 -1 或 +1 */
@Composable
private fun Stepper(label: String, value: String, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = DT.OVERLAY_TEXT, fontSize = DT.FONT_SM.sp, modifier = Modifier.weight(1f))
        UiIconButton(Icons.Filled.Remove, "$label -", { onStep(-1) }, tint = Color.White)
        Text(value, color = Color.White, fontSize = DT.FONT_SM.sp)
        UiIconButton(Icons.Filled.Add, "$label +", { onStep(1) }, tint = Color.White)
    }
}

/**
 * Media3 画面在播放区内的位置与大小(像素):按显示比例放入 [box],自定义比例再按百分比缩放;
 * 视频尺寸未知或拉伸全屏时铺满。
 */
private fun scaleRect(mode: String, pct: Int, box: ScaleRect, videoW: Int, videoH: Int): ScaleRect {
    // An unknown video size (either side ≤ 0) or stretch mode returns the whole box.
    if (videoW <= 0 || videoH <= 0 || mode == "拉伸全屏") return box
    // 4:3 and 16:9 force a ratio; every other mode uses the video's own width/height ratio.
    val ratio = when (mode) { "4:3" -> 4f / 3; "16:9" -> 16f / 9; else -> videoW.toFloat() / videoH }
    // Fit-inside width. A 4:3 ratio in a 1920×1080 box gives min(1920, 1440) = 1440.
    var w = minOf(box.w.toFloat(), box.h * ratio)
    // Fit-width can make the height exceed the box. For 4:3 in 1920×1080, w = 1920 and h = 1440,
    // so y = -180 and the overflow is clipped.
    when (mode) {
        "按宽度全屏" -> w = box.w.toFloat()
        "按高度全屏" -> w = box.h * ratio
        "自定义比例" -> w = w * pct / 100
    }
    // Custom mode scales the fitted width. At 50%, 1440 → 720, so h = 540, x = 600 and y = 270.
    val h = w / ratio
    return ScaleRect(((box.w - w) / 2).toInt(), ((box.h - h) / 2).toInt(), w.toInt(), h.toInt())
}
