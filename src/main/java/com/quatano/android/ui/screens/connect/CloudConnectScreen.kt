/*
 * Runs the flow for connecting or editing a cloud drive source. It looks up the drive's adapter in
 * the registry, shows that drive's login dialog, lets the user browse folders with the authorized
 * credentials, and saves the chosen folder as the source root. The parts are linked through shared
 * Compose state. The edit effect or the login callback fills browseCreds, and the listing effect,
 * keyed on browseCreds and browseStack, then fetches the current folder. Tapping a folder or a
 * breadcrumb changes browseStack, which triggers a new listing. saveCurrent builds a
 * ProtocolSourceConfig for SourceManager from this state, and formatSize renders file sizes in the
 * list.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.cloudProtocol
import com.quatano.android.data.source.SourceManager
import com.quatano.android.protocol.clouddrive.AliyunDriveService
import com.quatano.android.protocol.clouddrive.BaiduNetdiskService
import com.quatano.android.protocol.clouddrive.ChinaMobileCloudService
import com.quatano.android.protocol.clouddrive.ChinaUnicomCloudService
import com.quatano.android.protocol.clouddrive.CloudDriveAdapter
import com.quatano.android.protocol.clouddrive.CloudDriveEntry
import com.quatano.android.protocol.clouddrive.CloudDriveRegistry
import com.quatano.android.protocol.clouddrive.GuangYaPanService
import com.quatano.android.protocol.clouddrive.Pan115Service
import com.quatano.android.protocol.clouddrive.Pan123Service
import com.quatano.android.protocol.clouddrive.TianyiCloudService
import com.quatano.android.ui.theme.DT
import java.util.Locale

/**
 * 网盘连接流（编辑界面）：
 *  - 有 adapter：直接进该网盘的登录表单 → 登录成功后内嵌列目录（选文件夹），然后**就地保存**选定目录。
 *
 * 文件夹选择只发生在「选完登录」之后。
 */
@Composable
fun CloudConnectRoute(
    type: MediaSourceType,
    editSourceId: String = "",
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as AVPlayerApplication
    val sourceManager = app.container.sourceManager
    val registry = app.container.cloudDriveRegistry
    val protocol = type.cloudProtocol()
    // Keyed on protocol, so the lookup reruns only when the protocol changes. It is null when the
    // type has no cloud protocol. In that case neither the login dialog nor the listing effect
    // does anything.
    val adapter: CloudDriveAdapter? = remember(protocol) { protocol?.let { registry.adapter(it) } }
    val title = type.label

    // 展示登录表单（新建时；或编辑时加载到的源无凭证）
    var showLogin by remember { mutableStateOf(false) }
    var connName by remember { mutableStateOf("") }
    // 已授权凭证 → 浏览网盘目录；null → 未浏览
    var browseCreds by remember { mutableStateOf<Map<String, String>?>(null) }
    var browseName by remember { mutableStateOf("") }
    // Each pair holds a display name and a folder id, and the last pair is the current folder. An
    // empty stack means the root, which is listed with folder id "".
    var browseStack by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) } // name to folderId
    var entries by remember { mutableStateOf<List<CloudDriveEntry>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("") }

    // 编辑：回填已保存源
    LaunchedEffect(editSourceId) {
        // A blank editSourceId means a new source, so the login form opens straight away.
        if (editSourceId.isBlank()) { showLogin = true; return@LaunchedEffect }
        // If no saved config has this id, the effect stops with showLogin false and browseCreds
        // null, so only the header row is drawn.
        val src = sourceManager.protocolConfigs().firstOrNull { it.sourceId == editSourceId }
            ?: return@LaunchedEffect
        if (src.extra.isEmpty()) {
            // 登录前源（无令牌）→ 用源名预填登录表单
            connName = src.name
            showLogin = true
        } else {
            // The saved extra map serves as the credentials. The name and the saved rootPath (as
            // dir) are added so the session sees the same keys a login produces; saveCurrent and
            // authed strip them again before saving.
            browseCreds = src.extra.toMutableMap().apply {
                put("name", src.name)
                if (src.rootPath.isNotBlank()) put("dir", src.rootPath)
            }
            browseName = src.name
            // Browsing starts from an empty stack, so the first listing asks for folder "" while
            // the credentials still carry the saved dir.
            browseStack = emptyList()
        }
    }

    // 浏览当前目录
    LaunchedEffect(browseCreds, browseStack) {
        val creds = browseCreds ?: return@LaunchedEffect
        val a = adapter ?: return@LaunchedEffect
        loading = true
        // For example, a stack of Movies→A1 and 2024→B7 lists folder B7, and an empty stack lists
        // "".
        val folder = browseStack.lastOrNull()?.second ?: ""
        // The session key joins the type name and the source name, for example
        // connect|PAN123|Home. The callback writes refreshed credentials back into browseCreds,
        // which changes a key of this effect and starts another listing.
        val session = registry.sessionFor(
            "connect|${type.name}|$browseName",
            creds.toMutableMap().apply {
                put("name", browseName)
                if (folder.isNotBlank()) put("dir", folder)
            },
        ) { newCreds -> browseCreds = newCreds }
        val result = a.listDir(session, folder)
        loading = false
        // A null result means failure; the adapter's lastStatus is appended to the message. An
        // empty but non-null result clears the status instead.
        if (result == null) {
            entries = emptyList()
            statusText = I18n.t("\u5217\u76ee\u5f55\u5931\u8d25\uff1a") + a.lastStatus
        } else {
            // Sorting descending on a Boolean puts directories first, then each group is ordered
            // by name. For example, file a.mp4 with folders Video and Music becomes Music, Video,
            // a.mp4.
            entries = result.sortedWith(compareByDescending<CloudDriveEntry> { it.isDirectory }.thenBy { it.name })
            statusText = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DT.BG_BASE)
            .imePadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDismiss, content = backButtonContent)
            // Once browsing, the header shows the title with the source name, for example 123 ·
            // Home.
            val name = if (browseCreds != null) "$title · $browseName" else title
            Text(
                text = name, modifier = Modifier.weight(1f),
                color = DT.TEXT_PRIMARY,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (browseCreds != null) {
                // Saves a snapshot of the credentials, stack and name as they are at the moment of
                // the tap.
                TextButton(onClick = {
                    // 选定当前目录 → 就地保存
                    saveCurrent(type, sourceManager, onSaved, browseCreds, browseStack, browseName)
                }) { Text(I18n.t("选择此目录")) }
            }
        }

        if (browseCreds != null) {
            // 路径面包屑
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the root crumb empties the stack, which relists the root folder.
                Text(
                    I18n.t("\u6839\u76ee\u5f55"), color = DT.ACCENT_TEXT,
                    fontSize = DT.FONT_SM.sp,
                    modifier = Modifier.clickable { browseStack = emptyList() }.padding(end = 6.dp),
                )
                browseStack.forEachIndexed { idx, (n, _) ->
                    Text(" / ", color = DT.TEXT_TERTIARY, fontSize = DT.FONT_SM.sp)
                    Text(
                        n, color = if (idx == browseStack.lastIndex) DT.TEXT_PRIMARY else DT.ACCENT,
                        fontSize = DT.FONT_SM.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable { browseStack = browseStack.subList(0, idx + 1) },
                    )
                }
            }
            if (statusText.isNotBlank()) {
                Text(
                    statusText, color = DT.ERROR, fontSize = DT.FONT_SM.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                )
            }
            // The spinner replaces the list while loading, so an older listing is never shown
            // under it.
            if (loading) {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = DT.ACCENT)
                }
            } else {
                val list = entries.orEmpty()
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    if (!loading && list.isEmpty() && statusText.isBlank()) {
                        item { }
                    }
                    // The key joins path and id so each row keeps its identity across listings.
                    items(list.size, key = { i -> list[i].path + "/" + list[i].id }) { i ->
                        val e = list[i]
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .let {
                                    // Only directories are clickable. Pushing name and id onto the
                                    // stack triggers the listing effect for that folder.
                                    if (e.isDirectory) it.clickable {
                                        browseStack = browseStack + (e.name to e.id)
                                    } else it
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        ) {
                            val label = if (e.isDirectory) "📁 ${e.name}" else "📄 ${e.name}"
                            Text(label, color = if (e.isDirectory) DT.TEXT_PRIMARY else DT.TEXT_TERTIARY, fontSize = DT.FONT_MD.sp)
                            if (!e.isDirectory) {
                                // For sizes of zero or below, formatSize returns an empty string,
                                // so the size line is blank.
                                Text(
                                    formatSize(e.size),
                                    color = DT.TEXT_TERTIARY,
                                    fontSize = DT.FONT_XS.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // 登录弹窗（取消且未在浏览 → 返回）
    if (showLogin && adapter != null) {
        // A connection name that is blank after trimming falls back to the drive title.
        val suggestedName = connName.trim().ifBlank { title }
        // Called by each login dialog with the authorized credentials, and it hides the login
        // first. GUANGYAPAN is saved at once with an empty root path. Every other type enters
        // browse mode at the root.
        fun authed(creds: Map<String, String>) {
            showLogin = false
            if (type == MediaSourceType.GUANGYAPAN) {
                // 广雅云免去目录浏览：直接就地保存。
                val srcName = creds["name"]?.takeIf { it.isNotBlank() } ?: suggestedName
                // name and dir are dropped so only the real credential keys are stored in extra.
                val cred = creds.filterKeys { it != "name" && it != "dir" }
                sourceManager.confirmProtocolSource(
                    ProtocolSourceConfig(srcName, type.name, "", 0, rootPath = "", extra = cred),
                )
                onSaved()
            } else {
                browseCreds = creds
                // 源名：凭证中的名称，否则用建议名
                browseName = creds["name"]?.takeIf { it.isNotBlank() } ?: suggestedName
                browseStack = emptyList()
                statusText = ""
            }
        }
        // Cancel leaves the screen only when nothing is being browsed. During browsing it just
        // hides the dialog.
        val cancel = { showLogin = false; if (browseCreds == null) onDismiss() }
        // The adapter is cast to the service that matches the type. If the cast fails, no dialog
        // is drawn even though showLogin stays true. The Pan115 and GuangYaPan dialogs also
        // receive the suggested name.
        when (type) {
            MediaSourceType.TIANYI_CLOUD -> (adapter as? TianyiCloudService)?.let { TianyiLoginDialog(it, ::authed, cancel) }
            MediaSourceType.CMCC_CLOUD -> (adapter as? ChinaMobileCloudService)?.let { CmccLoginDialog(it, ::authed, cancel) }
            MediaSourceType.PAN123 -> (adapter as? Pan123Service)?.let { Pan123LoginDialog(it, ::authed, cancel) }
            MediaSourceType.UNICOM_CLOUD -> (adapter as? ChinaUnicomCloudService)?.let { UnicomLoginDialog(it, ::authed, cancel) }
            MediaSourceType.ALIYUN_DRIVE -> (adapter as? AliyunDriveService)?.let { AliyunLoginDialog(it, ::authed, cancel) }
            MediaSourceType.BAIDU_NETDISK -> (adapter as? BaiduNetdiskService)?.let { BaiduLoginDialog(it, ::authed, cancel) }
            MediaSourceType.PAN115 -> (adapter as? Pan115Service)?.let { Pan115LoginDialog(it, suggestedName, ::authed, cancel) }
            MediaSourceType.GUANGYAPAN -> (adapter as? GuangYaPanService)?.let { GuangYaPanLoginDialog(it, suggestedName, ::authed, cancel) }
            else -> {}
        }
    }
}

/** 就地保存（已授权）：保存当前目录 ID 为源根 */
private fun saveCurrent(
    type: MediaSourceType,
    manager: SourceManager,
    onSaved: () -> Unit,
    browseCreds: Map<String, String>?,
    browseStack: List<Pair<String, String>>,
    browseName: String,
) {
    // Without credentials nothing is saved and onSaved is not called.
    val creds = browseCreds ?: return
    // An empty stack saves "" as the root folder id.
    val folderId = browseStack.lastOrNull()?.second ?: ""
    // For HUAWEI_DRIVE, known credential keys are copied into structured fields. Missing keys
    // become "", and a missing or non-numeric expiresAt becomes 0.
    val cfg = if (type == MediaSourceType.HUAWEI_DRIVE) {
        // OAuth 互联网源：把 client 字段迁成结构字段
        ProtocolSourceConfig(
            name = browseName, type = type.name,
            host = creds["baseUrl"].orEmpty(),
            clientId = creds["clientId"].orEmpty(),
            clientSecret = creds["clientSecret"].orEmpty(),
            redirectUri = creds["redirectUri"].orEmpty(),
            rootPath = folderId,
            accessToken = creds["accessToken"].orEmpty(),
            refreshToken = creds["refreshToken"].orEmpty(),
            expiresAt = creds["expiresAt"]?.toLongOrNull() ?: 0L,
            extra = creds.filterKeys { it != "name" && it != "dir" },
        )
    } else {
        // Other drives keep an empty host and zero in the next field, and carry all their
        // credentials in extra.
        ProtocolSourceConfig(
            browseName, type.name, "", 0, rootPath = folderId,
            extra = creds.filterKeys { it != "name" && it != "dir" },
        )
    }
    // The source is confirmed before onSaved runs, so the caller reacts only after the manager
    // holds the config.
    manager.confirmProtocolSource(cfg)
    onSaved()
}

/**
 * Uses binary units. 1572864 bytes gives 1.5MB, 3221225472 gives 3.0GB, and zero or negative input
 * gives "". Locale.ROOT keeps the decimal point as a dot on any device locale.
 */
internal fun formatSize(bytes: Long): String = when {
    bytes <= 0 -> ""
    bytes >= 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1fGB", bytes / (1024.0 * 1024 * 1024))
    bytes >= 1024L * 1024 -> String.format(Locale.ROOT, "%.1fMB", bytes / (1024.0 * 1024))
    else -> String.format(Locale.ROOT, "%dKB", bytes / 1024)
}
