/*
 * Renders the data-source management page. It has a header row with add, enable-all or disable-all
 * and full-scan buttons, a status line, and one card per source built by SourceEntryItem from
 * MediaLibViewModel's flows. Three pieces of local state drive the page: whether the add picker is
 * open, the chosen ConnectTarget, and a pending clear, logout or remove waiting for confirmation.
 * When the target carries a server or protocol type, the whole page is replaced by that connect
 * screen until it closes. Other card actions call the view model directly.
 */
package com.quatano.android.ui.screens.mediaLib

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.isCloudDrive
import com.quatano.android.server.MediaServerType
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.screens.connect.CloudConnectRoute
import com.quatano.android.ui.screens.connect.MediaServerRoute
import com.quatano.android.ui.screens.connect.ProtocolConnectRoute
import com.quatano.android.ui.screens.connect.displayName
import com.quatano.android.ui.screens.connect.protocolTitle
import com.quatano.android.ui.theme.DT

/** 添加选择器中的数据源类型：媒体服务器、局域网协议与华为云盘、各网盘。 */
private val addTypes: List<Pair<String, ConnectTarget>> =
    MediaServerType.entries.map { it.displayName() to ConnectTarget(serverType = it) } +
        (listOf(MediaSourceType.SMB, MediaSourceType.WEBDAV, MediaSourceType.FTP, MediaSourceType.NFS, MediaSourceType.HUAWEI_DRIVE) +
            MediaSourceType.entries.filter { it.isCloudDrive() }).map { it.protocolTitle() to ConnectTarget(protocolType = it) }

/**
 * “我的媒体库”页：数据源卡片（类型、状态、视频数，启停 / 测试 / 扫描 / 清除 / 退出登录 / 编辑 / 删除），
 * 全选与全面扫描，添加数据源；选定 [ConnectTarget] 时整页换成对应的连接页。
 */
@Composable
fun MediaLibScreen(navController: NavController, viewModel: MediaLibViewModel = viewModel()) {
    val entries by viewModel.entries.collectAsState()
    val counts by viewModel.counts.collectAsState()
    val statusMap by viewModel.statusMap.collectAsState()
    val testingIds by viewModel.testingIds.collectAsState()
    val scanningIds by viewModel.scanningSourceIds.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val scanStatus by viewModel.scanStatus.collectAsState()
    val globalStatus by viewModel.globalStatus.collectAsState()
    val showAddPicker = remember { mutableStateOf(false) }
    // An empty ConnectTarget means the list page is shown; setting a type, from the picker or from
    // edit, swaps in a connect screen.
    val connectTarget = remember { mutableStateOf(ConnectTarget()) }
    // Holds the action key ("clear", "logout" or "remove") and its entry while the confirmation
    // dialog is open; null means no dialog.
    val confirmAction = remember { mutableStateOf<Pair<String, MediaLibViewModel.SourceEntryUi>?>(null) }

    val target = connectTarget.value
    // Resetting to an empty target is the only way back to the list, and it is shared by dismiss,
    // save and the back gesture.
    val close = { connectTarget.value = ConnectTarget() }
    // The server type is checked first, so a target carrying both types opens the media-server
    // screen.
    if (target.serverType != null) {
        BackHandler(onBack = close)
        MediaServerRoute(target.serverType, onDismiss = close, onSaved = close)
        // Returning early also skips the picker and confirmation dialogs, though their state is
        // kept for when the list comes back.
        return
    }
    if (target.protocolType != null) {
        BackHandler(onBack = close)
        // Cloud drives go to CloudConnectRoute and the other protocol types to
        // ProtocolConnectRoute, both given the target's editSourceId and close for dismiss and
        // save.
        if (target.protocolType.isCloudDrive()) CloudConnectRoute(target.protocolType, target.editSourceId, close, close)
        else ProtocolConnectRoute(target.protocolType, target.editSourceId, close, close)
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(DT.BG_BASE)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_SM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { showAddPicker.value = true }) { Icon(Icons.Default.Add, I18n.t("添加数据源")) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = viewModel::toggleAll) {
                // Reads "disable all" only when the list is non-empty and every entry is enabled,
                // so an empty list or any disabled source shows "enable all".
                Text(I18n.t(if (entries.isNotEmpty() && entries.all { it.enabled }) "全部停用" else "全部启用"))
            }
            // Disabled while any scan runs, so a second full scan cannot be started on top of it.
            TextButton(onClick = viewModel::scanAll, enabled = !isScanning) { Text(I18n.t("全面扫描")) }
        }
        // Live scan progress takes priority over the global status while scanning.
        val status = if (isScanning && scanStatus.isNotBlank()) scanStatus else globalStatus
        if (status.isNotBlank()) {
            Text(status, color = DT.TEXT_TERTIARY, fontSize = DT.FONT_BODY_SM.sp, modifier = Modifier.padding(horizontal = DT.SPACE_BASE))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
            contentPadding = PaddingValues(DT.SPACE_BASE),
        ) {
            // Keying by sourceId keeps each card's composition with its source when the list
            // reorders; Compose requires these keys to be unique.
            items(entries, key = { it.sourceId }) { entry ->
                val edit = { viewModel.editTarget(entry)?.let { connectTarget.value = it }; Unit }
                // The same edit lambda serves both edit and login; when editTarget returns null,
                // nothing opens. Status falls back from the live statusMap to statusOf, and the
                // count falls back to 0.
                SourceEntryItem(
                    entry,
                    statusMap[entry.sourceId] ?: viewModel.statusOf(entry),
                    counts[entry.sourceId] ?: 0,
                    entry.sourceId in testingIds,
                    entry.sourceId in scanningIds,
                    viewModel.requiresRelogin(entry),
                    { viewModel.setEnabled(entry, !entry.enabled) },
                    { viewModel.test(entry) },
                    { viewModel.scan(entry) },
                    edit,
                    edit,
                    { navController.navigate(Routes.videoList(entry.sourceId, entry.name)) },
                ) { action -> confirmAction.value = action to entry }
            }
        }
    }

    // The picker has no confirm button; choosing a type sets connectTarget through the type
    // column, and the dismiss button closes it.
    if (showAddPicker.value) {
        AlertDialog(
            onDismissRequest = { showAddPicker.value = false },
            confirmButton = {},
            dismissButton = { MediaLibScreenAddPickerButton(showAddPicker)() },
            title = { Text(I18n.t("添加数据源")) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { MediaLibScreenAddTypesColumn(addTypes, showAddPicker, connectTarget)() } },
        )
    }
    // Maps the action key to a question; any key other than logout or remove reads as clearing
    // scan results.
    confirmAction.value?.let { (action, entry) ->
        val question = when (action) {
            "logout" -> "退出登录"
            "remove" -> "删除数据源"
            else -> "清除扫描结果"
        }
        // The text joins the translated question and the source name, so removing a source named
        // Home shows the remove question followed by "：Home".
        AlertDialog(
            onDismissRequest = { confirmAction.value = null },
            confirmButton = { MediaLibScreenSourceActionButton(action, viewModel, entry, confirmAction)() },
            dismissButton = { TextButton(onClick = { confirmAction.value = null }) { Text(I18n.t("取消")) } },
            text = { Text("${I18n.t(question)}：${entry.name}") },
        )
    }
}

/**
 * 一张数据源卡片：名称、类型与开关，地址，状态与视频数（点开该源的视频列表），操作按钮。
 * 清除 / 退出登录 / 删除经 [onConfirm] 先请求确认；需重新登录时以“登录”代替“扫描”。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SourceEntryItem(
    entry: MediaLibViewModel.SourceEntryUi,
    status: String,
    count: Int,
    testing: Boolean,
    scanning: Boolean,
    needsLogin: Boolean,
    onToggle: () -> Unit,
    onTest: () -> Unit,
    onScan: () -> Unit,
    onEdit: () -> Unit,
    onLogin: () -> Unit,
    onOpen: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Builds one rounded card from top to bottom: the name-and-switch row, the status-and-count
    // row, then the action buttons.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(DT.RADIUS_MD)).background(DT.BG_CARD)
            .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_SM),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, color = DT.TEXT_PRIMARY, fontSize = DT.FONT_BODY_LG.sp, fontWeight = FontWeight.Medium)
                // Blank parts are dropped, so with an empty summary only the type label shows,
                // without a dangling separator.
                Text(
                    listOf(entry.type.label, entry.summary).filter { it.isNotBlank() }.joinToString(" · "),
                    color = DT.TEXT_TERTIARY, fontSize = DT.FONT_SM.sp, maxLines = 1,
                )
            }
            // The switch's new value is ignored; onToggle lets the caller flip entry.enabled
            // itself.
            Switch(checked = entry.enabled, onCheckedChange = { onToggle() })
        }
        // Tapping the status and count row opens this source's video list.
        Row(modifier = Modifier.clickable(onClick = onOpen).padding(vertical = 4.dp)) {
            Text(status, color = DT.TEXT_SECONDARY, fontSize = DT.FONT_BODY_SM.sp, modifier = Modifier.weight(1f))
            Text("$count ${I18n.t("部")}", color = DT.ACCENT, fontSize = DT.FONT_BODY_SM.sp)
        }
        FlowRow {
            // Disabled while a test for this source is running.
            TextButton(onClick = onTest, enabled = !testing) { Text(I18n.t("测试连接")) }
            // When a fresh login is required, the login button replaces the scan button.
            if (needsLogin) TextButton(onClick = onLogin) { Text(I18n.t("登录")) }
            else TextButton(onClick = onScan, enabled = !scanning) { Text(I18n.t(if (scanning) "扫描中…" else "扫描")) }
            // Clear, logout and remove pass their key to onConfirm, which asks for confirmation
            // before anything runs.
            TextButton(onClick = { onConfirm("clear") }) { Text(I18n.t("清除结果")) }
            // Local sources get neither edit nor remove.
            if (!entry.isLocal) TextButton(onClick = onEdit) { Text(I18n.t("编辑")) }
            // Logout is offered only for sources that use a login and do not currently need a
            // fresh one.
            if (entry.requiresLogin && !needsLogin) TextButton(onClick = { onConfirm("logout") }) { Text(I18n.t("退出登录")) }
            if (!entry.isLocal) TextButton(onClick = { onConfirm("remove") }) { Text(I18n.t("删除")) }
        }
    }
}
