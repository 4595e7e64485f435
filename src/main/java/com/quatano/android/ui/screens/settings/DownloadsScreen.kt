/*
 * Shows download tasks from the settings view model as cards with progress, a status line and
 * actions that depend on state. Pause, resume and retry go straight to the view model by task id.
 * Cancel first stores the task locally and asks for confirmation in a dialog. DownloadTaskList is
 * shared by the standalone screen and the settings sub-page.
 */
package com.quatano.android.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.FormatUtil
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.download.DownloadState
import com.quatano.android.download.DownloadTask
import com.quatano.android.ui.component.BtnKind
import com.quatano.android.ui.component.UiButton
import com.quatano.android.ui.theme.DT

// 我的下载：任务列表（进度、状态）+ 暂停 / 继续 / 取消
@Composable
fun DownloadsScreen(
    navController: NavController,
    viewModel: SettingsViewModel = viewModel(),
) = DownloadTaskList(viewModel)

/** The task list itself; the settings page's download sub-page shows it too. */
@Composable
internal fun DownloadTaskList(viewModel: SettingsViewModel) {
    // Each new list from the flow recomposes the whole list.
    val tasks by viewModel.downloadTasks.collectAsState()
    // The task awaiting cancel confirmation; null means no dialog. A task is kept rather than an
    // id, so the dialog survives the task leaving the list.
    var cancelling by remember { mutableStateOf<DownloadTask?>(null) }

    // An empty list shows a centred hint instead of an empty LazyColumn.
    if (tasks.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().background(DT.BG_BASE),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(I18n.t("暂无下载任务"), fontSize = DT.FONT_BODY_LG.sp, color = DT.TEXT_TERTIARY)
            Text(I18n.t("在影片详情页点击下载即可创建任务"), fontSize = DT.FONT_BODY_SM.sp, color = DT.TEXT_DISABLED, modifier = Modifier.padding(top = DT.SPACE_SM))
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(DT.BG_BASE),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
            contentPadding = PaddingValues(DT.SPACE_BASE),
        ) {
            // Keyed by task id, so item state follows each task when the list reorders or shrinks.
            items(tasks, key = { it.id }) { task ->
                DownloadTaskItem(
                    task,
                    onPause = { viewModel.pauseDownload(task.id) },
                    onResume = { viewModel.resumeDownload(task.id) },
                    onCancel = { cancelling = task },
                )
            }
        }
    }

    // 取消前确认：任务与已下载的部分文件一并删除
    cancelling?.let { task ->
        AlertDialog(
            onDismissRequest = { cancelling = null },
            title = { Text(I18n.t("取消下载")) },
            text = { Text(I18n.t("将删除该任务及已下载的部分文件。")) },
            confirmButton = { UiButton(I18n.t("删除任务"), { viewModel.cancelDownload(task.id); cancelling = null }, kind = BtnKind.Danger, small = true) },
            dismissButton = { UiButton(I18n.t("取消"), { cancelling = null }, kind = BtnKind.TextOnly, small = true) },
        )
    }
}

@Composable
private fun DownloadTaskItem(
    task: DownloadTask,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DT.BG_CARD, RoundedCornerShape(DT.RADIUS_MD))
            .padding(DT.SPACE_MD),
    ) {
        Text(task.title, fontSize = DT.FONT_BODY.sp, fontWeight = FontWeight.Medium, color = DT.TEXT_PRIMARY, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When the total is unknown (≤ 0) the bar stays empty. Otherwise it shows downloaded/total
        // clamped to 0–1, for example 50 MB of 200 MB → 0.25.
        LinearProgressIndicator(
            progress = { if (task.totalBytes > 0) (task.downloadedBytes.toFloat() / task.totalBytes).coerceIn(0f, 1f) else 0f },
            color = if (task.state == DownloadState.FAILED) DT.ERROR else DT.ACCENT,
            trackColor = DT.PROGRESS_BUFFER,
            modifier = Modifier.fillMaxWidth().padding(vertical = DT.SPACE_SM).height(4.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "downloaded / total", with a translated unknown-size label when the total is not
            // positive.
            val size = FormatUtil.formatSize(task.downloadedBytes) + " / " +
                if (task.totalBytes > 0) FormatUtil.formatSize(task.totalBytes) else I18n.t("未知大小")
            // Pending shows no sizes, completed shows only the downloaded size, and failed appends
            // the failure reason.
            val status = when (task.state) {
                DownloadState.PENDING -> I18n.t("等待中")
                DownloadState.RUNNING -> I18n.t("下载中") + "  " + size
                DownloadState.PAUSED -> I18n.t("已暂停") + "  " + size
                DownloadState.COMPLETED -> I18n.t("已完成") + "  " + FormatUtil.formatSize(task.downloadedBytes)
                DownloadState.FAILED -> I18n.t("下载失败") + "  " + task.failureReason
            }
            Text(
                status,
                fontSize = DT.FONT_SM.sp,
                color = if (task.state == DownloadState.FAILED) DT.ERROR else DT.TEXT_SECONDARY,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Pending tasks can be paused too. Failed tasks retry through the same resume callback
            // as paused ones.
            when (task.state) {
                DownloadState.RUNNING, DownloadState.PENDING -> UiButton(I18n.t("暂停"), onPause, kind = BtnKind.Secondary, small = true)
                DownloadState.PAUSED -> UiButton(I18n.t("继续"), onResume, small = true)
                DownloadState.FAILED -> UiButton(I18n.t("重试"), onResume, small = true)
                DownloadState.COMPLETED -> Unit
            }
            // Every state except completed gets a cancel action, which only opens the confirmation
            // dialog.
            if (task.state != DownloadState.COMPLETED) {
                Spacer(Modifier.width(DT.SPACE_SM))
                UiButton(I18n.t("取消"), onCancel, kind = BtnKind.TextOnly, small = true)
            }
        }
    }
}
