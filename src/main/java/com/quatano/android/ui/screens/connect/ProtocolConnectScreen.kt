/*
 * Builds the add-or-edit screen for a remote media source of one protocol type by turning the
 * shared GenericConnectDialog's form maps into connect, browse, share-lookup, save and confirm
 * actions. The form values pass through the resolve helpers into a ProtocolService for most types,
 * or into HwDriveService for the HUAWEI_DRIVE type. Compose state holds the drive token and any
 * pending authorization. runHwOAuth sets that state to show HwDriveOAuthDialog, then suspends on a
 * CompletableDeferred until the dialog's onDone completes it. buildConfig makes the
 * ProtocolSourceConfig that saving and confirming hand to the source manager.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.defaultPort
import com.quatano.android.data.model.newSourceId
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry
import com.quatano.android.protocol.impl.HwDriveService
import com.quatano.android.protocol.impl.SmbService
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.map

private const val HW_DRIVE_DEFAULT_BASE = "https://driveapis.cloud.huawei.com.cn"

/**
 * 协议源（SMB/NFS/FTP/WebDAV/华为网盘）连接路由：共用一套 [GenericConnectDialog]；
 * 华为网盘先经 OAuth 授权取得令牌，再按文件夹 ID 浏览。
 */
@Composable
fun ProtocolConnectRoute(
    type: MediaSourceType,
    sourceId: String = "",
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as AVPlayerApplication
    val container = app.container
    val sourceManager = container.sourceManager
    // May be null for a type without a service; the actions below treat null as a failed
    // connection or an empty listing.
    val protocolService = sourceManager.protocolServiceFor(type)
    // Saved connections of this protocol type
    val connections by sourceManager.protocolConfigsFlow(type).map { list ->
        list.map { cfg -> cfg.toGenericConnection() }
    }.collectAsState(initial = sourceManager.protocolConfigs().filter { it.mediaType == type }.map { it.toGenericConnection() }.toList())
    // Collects the saved configs of this type, seeded from a synchronous filtered snapshot so that
    // the first frame already lists them.
    val hwDriveService = container.hwDriveService

    // Huawei Drive token obtained via OAuth
    var hwToken by remember { mutableStateOf<HwDriveService.Config?>(null) }
    // 华为网盘 OAuth 授权浏览内嵌在「添加媒体连接」页内（非独立子页面）。
    var hwOAuthUrl by remember { mutableStateOf<String?>(null) }
    // The deferred that runHwOAuth is suspended on; onDone completes it and clears it.
    var pendingHwOAuth by remember { mutableStateOf<CompletableDeferred<HwDriveService.Config?>?>(null) }
    // The session whose authorize URL is showing; the dialog needs it to finish the exchange, and
    // onDone leaves it set.
    var hwOAuthSess by remember { mutableStateOf<HwDriveService.Config?>(null) }

    // ── 以下连接动作均为 suspend，交给 GenericConnectDialog 调用 ──
    val runHwOAuth: suspend (Map<String, String>) -> HwDriveService.Config? = remember(hwDriveService) {
        { config ->
            val clientId = config["clientId"].orEmpty()
            // If clientId or redirectUri is blank, this returns null at once and no dialog opens.
            val redirectUri = config["redirectUri"].orEmpty()
            if (clientId.isBlank() || redirectUri.isBlank()) null
            else {
                val sess = HwDriveService.Config(
                    baseUrl = config["host"].orEmpty(),
                    clientId = clientId, clientSecret = config["clientSecret"].orEmpty(),
                    redirectUri = redirectUri,
                )
                val access = CompletableDeferred<HwDriveService.Config?>()
                pendingHwOAuth = access
                hwOAuthSess = sess
                // Setting the URL makes the composable show HwDriveOAuthDialog at the end of this
                // function, so it must come after pendingHwOAuth and hwOAuthSess are set.
                hwOAuthUrl = hwDriveService.buildAuthorizeUrl(sess, "state")
                // Suspends until onDone completes the deferred: with the config from the dialog,
                // or null when the user dismisses it.
                access.await()
            }
        }
    }
    // Returns null on success and a message on failure, "" when there is no detail.
    val doConnect: suspend (Map<String, String>) -> String? = remember(type, runHwOAuth, protocolService) {
        { config ->
            if (type == MediaSourceType.HUAWEI_DRIVE) {
                // The state is read when the action runs, not when it was remembered, so a token
                // from a later authorization is seen.
                val token = hwToken
                // 已授权则直接视为连接成功，否则先走 OAuth。
                if (token?.accessToken.orEmpty().isNotBlank()) null
                else {
                    val authorized = runHwOAuth(config)
                    if (authorized != null) {
                        // Keeping the token lets listDir and buildConfig use it without
                        // authorizing again.
                        hwToken = authorized
                        null
                    } else ""
                }
            } else {
                // Other types run a real connect, and any exception message becomes the error
                // text.
                val service = protocolService
                if (service == null) ""
                else serviceConnect(service, type, config).fold({ null }, { "${it.message}" })
            }
        }
    }
    // Browse action: returns the entries under a path, or an empty list on any failure, so a
    // failed listing looks the same as an empty folder.
    val listDir: suspend (Map<String, String>, String) -> List<BrowseEntry> = remember(type, hwDriveService, protocolService) {
        { config, path ->
            if (type == MediaSourceType.HUAWEI_DRIVE) {
                val token = hwToken
                // No token yet means nothing can be listed; doConnect must authorize first.
                if (token == null) emptyList()
                else {
                    // For example, "/a/b/c" asks for the children of folder id "c", and a blank
                    // path asks for the root.
                    val folderId = hwPathToFolderId(path)
                    runCatching {
                        hwDriveService.listDir(token, folderId).map {
                            if (it.isDirectory) BrowseEntry.Dir(it.name, it.id) else BrowseEntry.File(it.name, it.id, it.size)
                        }
                    }.getOrDefault(emptyList())
                }
            } else {
                val service = protocolService
                if (service == null) emptyList()
                else runCatching {
                    // Connects again before each listing with the current form, so edited fields
                    // take effect; a failed connect throws and gives an empty list.
                    serviceConnect(service, type, config).getOrThrow()
                    service.list(safeProtocolPath(path)).map { it.toBrowseEntry() }
                }.getOrDefault(emptyList())
            }
        }
    }
    // Share lookup for SMB only: with no host it returns nothing, a typed share is returned as the
    // single choice, and otherwise the server is asked for its shares.
    val validate: suspend (Map<String, String>) -> List<String> = remember(type, protocolService) {
        { config ->
            when (type) {
                MediaSourceType.SMB -> {
                    val host = resolveHost(config, type)
                    when {
                        host.isBlank() -> emptyList()
                        config["share"].orEmpty().isNotBlank() -> listOf(config["share"].orEmpty())
                        else -> (protocolService as? SmbService)?.getShares(host, resolveUser(config, type), resolvePass(config, type)) ?: emptyList()
                    }
                }
                else -> emptyList()
            }
        }
    }
    // Selecting a share: connect with it and return the share on success, "" otherwise
    val onSelectShare: suspend (String, Map<String, String>) -> String = remember(protocolService, type) {
        { share, config ->
            val cfg = config + ("share" to share)
            // Returns the share only if a connect with that share succeeds, and "" otherwise.
            val service = protocolService
            if (service != null && serviceConnect(service, type, cfg).isSuccess) share else ""
        }
    }
    // One id for a new source, however often the dialog builds it; a form loaded from a saved connection keeps that one's.
    val newId = remember { newSourceId() }
    // Reuses a saved source's id when every entry of that source's form config has the same value
    // in the given form. Otherwise it uses newId. For example, saved {host=nas, share=a} matches a
    // form {host=nas, share=a, name=x}.
    val idOf: (Map<String, String>) -> String = { config ->
        sourceManager.protocolConfigs().firstOrNull { it.mediaType == type && it.toGenericConnection().config.all { (k, v) -> config[k] == v } }
            ?.sourceId ?: newId
    }
    // Build a ProtocolSourceConfig from the form fields and the chosen path.
    // WebDAV: `url` is the base URL; `dir` is the browse root.
    val buildConfig: (Map<String, String>, String) -> ProtocolSourceConfig = remember(type) {
        { config, path ->
            if (type == MediaSourceType.HUAWEI_DRIVE) {
                // With no token the saved access and refresh tokens are "" and expiresAt is 0.
                val token = hwToken
                ProtocolSourceConfig(
                    name = config["name"].orEmpty().ifBlank { I18n.t("") },
                    type = type.name, host = config["host"].orEmpty().ifBlank { HW_DRIVE_DEFAULT_BASE },
                    port = 0, user = "", pass = "",
                    rootPath = hwPathToFolderId(path.ifBlank { config["dir"].orEmpty() }),
                    clientId = config["clientId"].orEmpty(),
                    clientSecret = config["clientSecret"].orEmpty(),
                    redirectUri = config["redirectUri"].orEmpty(),
                    accessToken = token?.accessToken.orEmpty(),
                    refreshToken = token?.refreshToken.orEmpty(),
                    expiresAt = token?.expiresAt ?: 0L,
                    id = sourceId.ifBlank { idOf(config) },
                )
            } else {
                // Leading and trailing slashes and spaces are stripped, so " /Films/Kids/ "
                // becomes "Films/Kids".
                val cleanRoot = protocolCleanRoot(path)
                val rootPath = when (type) {
                    MediaSourceType.SMB -> {
                        val share = config["share"].orEmpty().trim('/')
                        // For example, share "/Media/" and path "Films" give "Media/Films"; a
                        // blank share leaves the path alone.
                        if (share.isBlank()) cleanRoot else listOf(share, cleanRoot).filter { it.isNotBlank() }.joinToString("/")
                    }
                    // The chosen folder lies under the export; a saved connection's dir already holds the export.
                    MediaSourceType.NFS -> listOf(config["exportPath"].orEmpty().trim('/'), cleanRoot).filter { it.isNotBlank() }.distinct()
                        .joinToString("/").ifEmpty { "/" }
                    else -> cleanRoot
                }
                ProtocolSourceConfig(
                    config["name"].orEmpty().ifBlank {
                        // Default name is the protocol title followed by host:port. For an FTP
                        // form with host "nas" and no port, the port falls back to the type's
                        // default.
                        val (host, port) = hostAndPort(config, type)
                        "${type.protocolTitle()}${host}:${if (port <= 0) type.defaultPort() else port}"
                    },
                    type.name, resolveHost(config, type), resolvePort(config, type),
                    resolveUser(config, type), resolvePass(config, type), rootPath.ifBlank { if (type == MediaSourceType.SMB) "share" else "/" },
                    id = sourceId.ifBlank { idOf(config) }, // 编辑时保留原 id,保存即原地替换
                )
            }
        }
    }
    // Key of a connection: the URL when no host is set, else the built config's sourceId
    val keyOf: (Map<String, String>) -> String = { config ->
        if (config["host"].orEmpty().isBlank()) config["url"].orEmpty()
        else buildConfig(config, config["dir"].orEmpty()).sourceId
    }
    // Persist the connection when requested; drop the old entry if its key changed
    val onSave: (Map<String, String>, Boolean, String) -> Unit = { config, shouldSave, oldId ->
        if (shouldSave) {
            // The root comes from the form's "dir", not from a browsed path.
            val cfg = buildConfig(config, config["dir"].orEmpty())
            sourceManager.saveProtocol(cfg)
            // When the id changes, the old source is removed after the new one is saved, so an
            // edit replaces the old entry instead of adding a second one.
            if (oldId.isNotBlank() && oldId != cfg.sourceId) sourceManager.removeSource(oldId)
        }
    }
    // Confirm the chosen directory as a protocol source
    val onConfirm: (Map<String, String>, String) -> Unit = { config, path ->
        sourceManager.confirmProtocolSource(buildConfig(config, protocolCleanRoot(path)))
    }

    val title = type.protocolTitle()
    val fields = protocolFormFields(type)
    // Starting form values per type; the FTP port starts at 21.
    val initialValues = when (type) {
        MediaSourceType.SMB -> mapOf("host" to "", "username" to "", "password" to "")
        MediaSourceType.NFS -> mapOf("host" to "", "exportPath" to "")
        MediaSourceType.FTP -> mapOf("host" to "", "port" to "21", "username" to "", "password" to "")
        MediaSourceType.WEBDAV -> mapOf("url" to "http://192.168.31.113:5005", "username" to "", "password" to "")
        MediaSourceType.HUAWEI_DRIVE -> mapOf("name" to I18n.t(""), "clientId" to "", "clientSecret" to "", "redirectUri" to "")
        else -> emptyMap()
    }
    // The SMB share callbacks are passed only for SMB, and the dialog opens in add mode only when
    // no sourceId is given.
    GenericConnectDialog(
        title = title, fields = fields, connections = connections,
        onDismiss = onDismiss, onSaved = onSaved,
        onConnect = doConnect, onListDir = listDir, onValidate = if (type == MediaSourceType.SMB) validate else null,
        onSelectShare = if (type == MediaSourceType.SMB) onSelectShare else null,
        serverKeyOf = keyOf, onSaveConnection = onSave, onConfirmPath = onConfirm,
        defaultValues = initialValues, addMode = sourceId.isBlank(), initialSourceId = sourceId.ifBlank { null },
        modifier = Modifier.fillMaxSize().imePadding(),
    )

    // 有待完成的授权时显示 OAuth 对话框；其结果交给等待中的 runHwOAuth。
    hwOAuthUrl?.let { url ->
        val sess = hwOAuthSess ?: return@let
        // Completes the waiting runHwOAuth and hides the dialog.
        val onDone: (HwDriveService.Config?) -> Unit = remember {
            { result ->
                pendingHwOAuth?.complete(result)
                // Clearing it first means a later dismiss cannot complete a deferred that was
                // already used.
                pendingHwOAuth = null
                hwOAuthUrl = null
            }
        }
        // The dialog stays on top of the connect dialog while hwOAuthUrl is set.
        HwDriveOAuthDialog(url, hwDriveService, sess, onDone)
    }
}

/** 各协议 connect。失败返回 Result.failure。 */
private suspend fun serviceConnect(
    service: ProtocolService, type: MediaSourceType, config: Map<String, String>,
): Result<Unit> {
    // The root used when connecting depends on the type: the share for SMB, the export for NFS,
    // and "dir" for the other types.
    val root = when (type) {
        MediaSourceType.SMB -> config["share"].orEmpty()
        MediaSourceType.NFS -> config["exportPath"].orEmpty()
        else -> config["dir"].orEmpty()
    }
    // Host, port and credentials come from the resolve helpers, so the anonymous SMB toggle and
    // the WebDAV url are handled in one place.
    return service.connect(
        resolveHost(config, type), resolvePort(config, type),
        resolveUser(config, type), resolvePass(config, type), protocolCleanRoot(root), true,
    )
}

/**
 * WebDAV keeps its server address in "url", and every other type keeps it in "host".
 */
private fun resolveHost(config: Map<String, String>, type: MediaSourceType): String =
    if (type == MediaSourceType.WEBDAV) config["url"].orEmpty() else config["host"].orEmpty()

/**
 * NFS and WebDAV always give 0; for other types a missing or non-numeric port also gives 0, which
 * hostAndPort replaces with the type's default.
 */
private fun resolvePort(config: Map<String, String>, type: MediaSourceType): Int =
    when (type) {
        MediaSourceType.NFS, MediaSourceType.WEBDAV -> 0
        else -> config["port"].orEmpty().toIntOrNull() ?: 0
    }

/**
 * With the SMB anonymous toggle on, the user is "guest"; otherwise "username" is used, falling
 * back to "user" when blank.
 */
private fun resolveUser(config: Map<String, String>, type: MediaSourceType): String =
    if (type == MediaSourceType.SMB && config["anonymous"] == "true") "guest"
    else config["username"].orEmpty().ifBlank { config["user"].orEmpty() }

/**
 * With the SMB anonymous toggle on, the password is empty; otherwise "password" is used, falling
 * back to "pass".
 */
private fun resolvePass(config: Map<String, String>, type: MediaSourceType): String =
    if (type == MediaSourceType.SMB && config["anonymous"] == "true") ""
    else config["password"].orEmpty().ifBlank { config["pass"].orEmpty() }

/** Host (or the type name) and port (or the protocol default) of a server. */
private fun hostAndPort(config: Map<String, String>, type: MediaSourceType): Pair<String, Int> {
    // A blank host becomes the lowercase type name, for display only.
    val host = resolveHost(config, type).ifBlank { type.name.lowercase() }
    val port = resolvePort(config, type).let { if (it <= 0) type.defaultPort() else it }
    return host to port
}

/**
 * Only outer slashes and spaces are removed, so "/a//b/" becomes "a//b".
 */
private fun protocolCleanRoot(p: String): String =
    p.trim().trimStart('/').trimEnd('/')

/**
 * A root path becomes "" rather than "/".
 */
private fun safeProtocolPath(path: String): String = protocolCleanRoot(path).ifEmpty { "" }

/** RemoteEntry -> BrowseEntry（名称同时作为路径）。 */
private fun RemoteEntry.toBrowseEntry() =
    if (isDir) BrowseEntry.Dir(name, name) else BrowseEntry.File(name, name, size)

/** 各协议的连接表单字段。 */
private fun protocolFormFields(type: MediaSourceType): List<ConnectFormField> = when (type) {
    // Field keys must match the keys read by the resolve helpers and buildConfig. The "anonymous"
    // toggle's value is compared with the string "true".
    MediaSourceType.SMB -> listOf(
        ConnectFormField("host", I18n.t(""), "", ""),
        ConnectFormField("share", I18n.t(""), I18n.t(""), ""),
        ConnectFormField("username", I18n.t(""), I18n.t("可选（匿名留空）"), ""),
        ConnectFormField("password", I18n.t(""), I18n.t(""), "", isPassword = true),
        ConnectFormField("anonymous", I18n.t(""), "", "false", isToggle = true),
    )
    // The NFS form has no port or credentials, and resolvePort ignores any port for NFS.
    MediaSourceType.NFS -> listOf(
        ConnectFormField("host", I18n.t(""), "", ""),
        ConnectFormField("exportPath", I18n.t(""), "", ""),
    )
    // The FTP port field defaults to "21"; non-numeric input resolves to 0 and then to the type
    // default when a name is built.
    MediaSourceType.FTP -> listOf(
        ConnectFormField("host", I18n.t(""), "", ""),
        ConnectFormField("port", I18n.t(""), I18n.t(""), "21"),
        ConnectFormField("username", I18n.t(""), I18n.t("可留空（匿名）"), ""),
        ConnectFormField("password", I18n.t(""), I18n.t(""), "", isPassword = true),
    )
    // WebDAV takes a single url instead of host and port; resolveHost reads it and resolvePort
    // gives 0.
    MediaSourceType.WEBDAV -> listOf(
        ConnectFormField("url", I18n.t(""), "", ""),
        ConnectFormField("username", I18n.t(""), I18n.t(""), ""),
        ConnectFormField("password", I18n.t(""), I18n.t(""), "", isPassword = true),
    )
    // The clientId and redirectUri fields must both be filled before runHwOAuth opens the
    // authorization dialog.
    MediaSourceType.HUAWEI_DRIVE -> listOf(
        ConnectFormField("name", I18n.t(""), I18n.t(""), I18n.t("")),
        ConnectFormField("clientId", I18n.t(""), I18n.t("从华为云开发者后台获取"), ""),
        ConnectFormField("clientSecret", I18n.t(""), I18n.t(""), "", isPassword = true),
        ConnectFormField("redirectUri", I18n.t(""), "https://yourhost/callback", ""),
    )
    else -> emptyList()
}


/** 华为云盘文件夹地址 -> 服务端 folderId（根目录为空）。 */
private fun hwPathToFolderId(path: String): String =
    if (path.isBlank()) "" else path.trim().trim('/').substringAfterLast('/')

/** 华为网盘 OAuth 授权对话框；关闭时回调 null。 */
@Composable
private fun HwDriveOAuthDialog(
    url: String,
    hwDrive: HwDriveService,
    sess: HwDriveService.Config,
    onDone: (HwDriveService.Config?) -> Unit,
) {
    // The coroutine scope is tied to this dialog's composition, so work launched by the content
    // stops when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Dismissing the dialog reports null, which runHwOAuth turns into a failed connect.
    Dialog(onDismissRequest = { onDone(null) }) {
        Surface(shape = RoundedCornerShape(16.dp), color = DT.BG_ELEVATED) {
            // The content call returns a composable lambda that is invoked right away inside the
            // Surface.
            HwDriveOAuthDialogContent(sess, scope, hwDrive, onDone, url)()
        }
    }
}
