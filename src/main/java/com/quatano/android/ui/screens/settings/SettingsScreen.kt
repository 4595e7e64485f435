/*
 * Shows the settings screen. It decides which sub-page to show and, on wide layouts with no choice
 * made, falls back to the appearance page. It also picks the title for that page and wires the
 * system folder picker to the download-folder setting. The picker's launcher is passed down as a
 * parameter and also through LocalPickDownloadDir, so nested rows can open it without receiving
 * the lambda. treeUriToPath turns a picked folder into a file path only when it lies on the
 * device's primary storage; any other place shows a toast and leaves the setting unchanged.
 */
package com.quatano.android.ui.screens.settings

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.responsive.rememberWidthBreakpoint
import com.quatano.android.ui.theme.DT
import java.io.File

/** Opens the download-folder picker; the wide layout's download page reaches it here, the narrow one through the header. */
internal val LocalPickDownloadDir = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * 设置页：一级列表 + 子页面（外观、播放偏好、我的下载、AI 字幕、账号与会员）。
 * 窄屏单栏，进入子页面后标题栏带返回；宽屏左列表右详情，未选子页面时右侧显示外观。
 */
@Composable
fun SettingsScreen(navController: NavController, embedded: Boolean) {
    val viewModel: SettingsViewModel = viewModel()
    val isWideLayout = rememberWidthBreakpoint().isLarge
    // rememberSaveable keeps the chosen sub-page across configuration changes; the empty string
    // means the top-level list.
    val subPage = rememberSaveable { mutableStateOf("") }
    val downloadDir = viewModel.downloadDir.collectAsState()
    val downloadDirResolved = viewModel.downloadDirResolved.collectAsState()
    // On a wide layout with subPage "" this gives "appearance", while subPage itself stays "". On
    // a narrow layout "" stays "", so the top-level list is shown.
    val effectiveSubPage = if (isWideLayout && subPage.value.isEmpty()) "appearance" else subPage.value
    // Any id not listed here, including "", gives an empty title.
    val title = when (effectiveSubPage) {
        "appearance" -> I18n.t("外观")
        "playback" -> I18n.t("播放偏好")
        "downloads" -> I18n.t("我的下载")
        "ai" -> I18n.t("AI 字幕")
        "account" -> I18n.t("账号与会员")
        else -> ""
    }
    val context = LocalContext.current
    // 系统文件夹选择器：下载目录保存为本机存储上的路径
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null path means the folder is not on primary storage; the stored directory is then
        // left as it was.
        val path = treeUriToPath(uri)
        if (path == null) {
            Toast.makeText(context, I18n.t("该位置不支持，请选择本机存储中的文件夹"), Toast.LENGTH_SHORT).show()
        } else {
            viewModel.setDownloadDir(path)
        }
    }
    // Passing null opens the picker without an initial folder.
    val pickDownloadDir = { picker.launch(null) }

    Scaffold(containerColor = DT.BG_BASE) { innerPadding ->
        CompositionLocalProvider(LocalPickDownloadDir provides pickDownloadDir) {
            SettingsScreenInnerContent(
                innerPadding, isWideLayout, embedded, effectiveSubPage, title,
                downloadDirResolved, subPage, downloadDir, viewModel, navController, pickDownloadDir,
            )
        }
    }
}

/** A folder of the device's own storage ("primary:Movies" → <external storage>/Movies); null for any other place. */
private fun treeUriToPath(uri: Uri): String? {
    // For the external storage provider, a tree document id has the form "volume:relative/path",
    // e.g. "primary:Movies".
    val docId = DocumentsContract.getTreeDocumentId(uri)
    // Only the external storage provider's primary volume maps to a path; other volumes and other
    // providers return null.
    if (uri.authority != "com.android.externalstorage.documents" || !docId.startsWith("primary:")) return null
    // substringAfter(':') drops the volume prefix, so "primary:Movies" becomes "Movies" under the
    // storage root.
    return File(Environment.getExternalStorageDirectory(), docId.substringAfter(':')).path
}
