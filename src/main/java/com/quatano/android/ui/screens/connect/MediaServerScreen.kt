/*
 * Provides the configuration screen that connects one chosen media-server type, lets the user pick
 * a library and saves it. The screen lists saved entries, checks a connection by fetching library
 * views, shows those libraries as top-level folders and turns form values into `ServerConfig` and
 * `ServerSourceConfig`. `libIdByName` is shared between the callbacks: `doListDir` fills it, and
 * the library-selection handler reads it when a folder is picked. For Plex, an OAuth flow opens
 * the browser and polls for a token while a status dialog is shown. It then finds a server and
 * prefills the form.
 */
package com.quatano.android.ui.screens.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.Dialog
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.source.SourceManager
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.impl.PlexService
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The polling loop waits this long before each poll; with the timeout below that allows at most
 * 600000 / 2500 = 240 polls.
 */
private const val OAUTH_POLL_MS = 2500L
private const val OAUTH_TIMEOUT_MS = 600_000L

/**
 * 通用服务器配置页：按传入的具体类型承载对应媒体服务器的连接、选库与保存。
 *
 * 全程落在 [GenericConnectDialog] 模板上；Plex 额外支持官方账号授权，FEINIU 单步保存。
 */
@Composable
fun MediaServerRoute(
    type: MediaServerType,
    error: String = "",
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The cast requires the application context to be an `AVPlayerApplication`, or it throws
    // `ClassCastException`.
    val app = LocalContext.current.applicationContext as AVPlayerApplication
    val sourceManager = app.container.sourceManager

    // 初始值取当前已保存的配置，之后跟随配置流更新。
    val seed = sourceManager.serverConfigs()
        .filter { it.mediaType == type }
        .map { it.toGenericConnection() }
        .toList()
    // `seed` comes from a synchronous read, so saved entries show on the first frame before the
    // flow emits; each emission is filtered to this type again.
    val snapshot by sourceManager.serverConfigsFlow(type).map { all ->
        all.filter { it.mediaType == type }.map { it.toGenericConnection() }
    }.collectAsState(initial = seed)

    // 记录媒体库名 → 库 ID，供选择路径时查库 ID。
    val libIdByName = remember { mutableStateMapOf<String, String>() }

    // ===== Plex 官方账号授权（OAuth）=====
    // 在系统浏览器中完成登录与授权，轮询取得 token 后自动发现服务器地址。
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // While this is non-null, the status dialog at the bottom of the route is shown; the OAuth
    // flow sets it back to null once polling ends.
    val oauthStatus = remember { mutableStateOf<String?>(null) } // 非空=进行中（显示提示弹窗）
    val oauthAuthUrl = remember { mutableStateOf("") }            // 供「复制授权链接」
    // The dialog's cancel action completes this deferred; the loop checks `isCompleted` only after
    // each delay, so a cancel takes effect within one poll interval.
    val oauthCancel = remember { mutableStateOf<CompletableDeferred<Unit>?>(null) } // 用户取消授权时 complete
    // `onPrefill(fields, message)` receives an empty map and "" on abort or cancel, only the token
    // plus a hint when no server is found, and host, port, HTTPS flag and token with a null
    // message on success.
    val startPlexOAuth: suspend ((Map<String, String>, String?) -> Unit) -> Unit =
        remember(app, context) {
            startPlexOAuth@{ onPrefill ->
                val plex = app.container.plexService as? PlexService
                    ?: run { Log.e("PlexOAuth", "flow abort: PlexService missing"); onPrefill(emptyMap(), ""); return@startPlexOAuth }
                // If no PIN can be created, the flow ends at once with an empty prefill and no
                // dialog.
                val pin = plex.createOAuthPin()
                    ?: run { onPrefill(emptyMap(), ""); return@startPlexOAuth }
                val cancel = CompletableDeferred<Unit>()
                val authUrl = plex.buildOAuthUrl(pin.code)
                // 拉起浏览器；失败则提示用户复制链接手动打开
                val opened = openAuthInBrowser(context, oauthAuthUrl, authUrl)
                oauthCancel.value = cancel
                Log.i("PlexOAuth", "browser opened=$opened pinId=${pin.pinId} url=$authUrl")
                oauthStatus.value = if (opened) {
                    "已打开系统浏览器，请在 Plex 官方页完成登录并授权，完成后将自动继续"
                } else {
                    "未找到可用的浏览器，请点「复制授权链接」到任意浏览器打开"
                }
                // 轮询直到授权、超时或用户取消（最长 10 分钟）
                var token: String? = null
                var elapsedMs = 0L
                // The first poll happens only after the first delay. The loop stops on a token, a
                // cancel or a total of 600000 ms.
                while (elapsedMs < OAUTH_TIMEOUT_MS && !cancel.isCompleted) {
                    delay(OAUTH_POLL_MS)
                    elapsedMs += OAUTH_POLL_MS
                    token = plex.pollOAuthPin(pin.pinId, pin.code)?.authToken
                    // A null or empty token counts as not yet granted, and polling continues.
                    if (!token.isNullOrEmpty()) { Log.i("PlexOAuth", "granted after $elapsedMs${pin.pinId}"); break }
                }
                // The state is cleared before the outcome is checked, so the dialog closes on
                // every path below.
                oauthStatus.value = null
                oauthCancel.value = null
                // Cancel is checked before the token, so a cancel wins even if a token arrived in
                // the same round.
                if (cancel.isCompleted) { Log.i("PlexOAuth", "cancelled by user after $elapsedMs"); onPrefill(emptyMap(), ""); return@startPlexOAuth }
                if (token.isNullOrEmpty()) { Log.e("PlexOAuth", "timeout after ${elapsedMs}ms, no authToken"); onPrefill(emptyMap(), "授权超时，请重试"); return@startPlexOAuth }
                val servers = plex.discoverServers(token, context)
                Log.i("PlexOAuth", "discovered ${servers.size} servers: ${servers.joinToString(";") { "${it.host}:${it.port}(local=${it.local},https=${it.https})" }}")
                // Example: for [remote https, local https, local http], the local http server is
                // chosen; with no local servers, the first one in the list is used.
                val best = servers.firstOrNull { it.local && !it.https }
                    ?: servers.firstOrNull { it.local } ?: servers.firstOrNull()
                if (best == null) onPrefill(mapOf("password" to token), "已获得 Plex 授权，但未能自动发现服务器；请填写服务器地址后点「连接」")
                else onPrefill(
                    mapOf(
                        "host" to best.host,
                        "port" to best.port.toString(),
                        "useHttps" to if (best.https) "true" else "false",
                        "password" to token,
                    ),
                    null,
                )
            }
        }

    // For Plex, the password field holds the OAuth token, and it is also copied into `apiKey`.
    val toServerConfig: (Map<String, String>) -> ServerConfig = remember(type) {
        { m ->
            ServerConfig(
                baseUrl = composeServerUrl(m, type),
                username = m["username"].orEmpty(),
                password = m["password"].orEmpty(),
                apiKey = if (type == MediaServerType.PLEX) m["password"].orEmpty() else "",
            )
        }
    }

    // 连接测试：拉取媒体库列表；失败时返回错误文本并记录日志。
    val doConnect: suspend (Map<String, String>) -> String? = remember(sourceManager, type, toServerConfig) {
        { m ->
            sourceManager.fetchLibraryViews(type, toServerConfig(m)).fold(
                onSuccess = { null },
                onFailure = { e ->
                    Log.e("ProtoConnect", "connect failed: $type ${m - "password"}", e)
                    "${e.message}。请检查服务器地址与端口后重试"
                },
            )
        }
    }

    // 浏览目录：顶层 "/" 返回媒体库列表，其它路径为空。
    val doListDir: suspend (Map<String, String>, String) -> List<BrowseEntry> =
        remember(sourceManager, type, toServerConfig) {
            { m, path ->
                if (path != "/") {
                    // Only the root has entries; libraries are one level deep, and any other path
                    // lists nothing.
                    emptyList()
                } else {
                    // A failed fetch yields an empty list rather than an error; each library's ID
                    // is recorded by name for `onPathChosen`.
                    sourceManager.fetchLibraryViews(type, toServerConfig(m))
                        .getOrDefault(emptyList())
                        .map { lib ->
                            libIdByName[lib.name] = lib.id
                            // If two libraries share a name, the later ID overwrites the earlier
                            // one in `libIdByName`.
                            BrowseEntry.Dir(lib.name, "/" + lib.name)
                        }
                }
            }
        }

    // 把协议库 ID + 服务器标签组装为持久化配置（多库场景 libraryId 区分条目）。
    val sourceConfig: (Map<String, String>, String, String) -> ServerSourceConfig = remember(toServerConfig, type) {
        { m, libraryId, name ->
            val cfg = toServerConfig(m)
            // For Plex, the stored password is blank while the token is kept in `apiKey`.
            ServerSourceConfig(
                name = name,
                type = type.name,
                baseUrl = cfg.baseUrl,
                username = cfg.username,
                password = if (type == MediaServerType.PLEX) "" else cfg.password,
                libraryId = libraryId,
                apiKey = cfg.apiKey,
            )
        }
    }

    // 连接地址：HTTP/HTTPS 开关 + 地址 + 端口 → 完整地址。
    val composeUrl: (Map<String, String>) -> String = remember(type) {
        { m -> composeServerUrl(m, type) }
    }

    // 连接成功后，若已有同类型同地址的配置，则按当前表单更新保存。
    val onResolveConfirm: (Map<String, String>, Boolean, String) -> Unit =
        remember(toServerConfig, sourceManager, type, sourceConfig) {
            { m, ok, _ ->
                if (ok) {
                    // Only an existing entry with the same type and `baseUrl` is updated, and it
                    // keeps its `libraryId` and name; with no match, nothing is saved.
                    val addr = toServerConfig(m).baseUrl
                    sourceManager.serverConfigs().firstOrNull { it.mediaType == type && it.baseUrl == addr }
                        ?.let { sourceManager.saveServer(sourceConfig(m, it.libraryId, it.name)) }
                }
            }
        }

    // 选定媒体库：已知库 ID 则直接保存；否则在后台重新拉取库列表后保存。服务器标签取 host。
    val onPathChosen: (Map<String, String>, String) -> Unit =
        remember(sourceManager, type, sourceConfig, onSaved, app, toServerConfig) {
            // The handler is rebuilt whenever any remembered key changes, including `onSaved`, so
            // it never holds an outdated callback.
            val handler = LibrarySelectionHandler(libIdByName, sourceManager, type, sourceConfig, onSaved, app, toServerConfig)
            val chosen: (Map<String, String>, String) -> Unit = { m, rawPath -> handler(m, rawPath) }
            chosen
        }

    // Only FEINIU gets a one-step confirm. It saves with an empty `libraryId` and uses the host as
    // the name, or the type's display name when the host is blank.
    val onFeiniuConfirm: ((Map<String, String>) -> Unit)? =
        if (type == MediaServerType.FEINIU) {
            remember<(Map<String, String>) -> Unit>(type, sourceManager, sourceConfig) {
                { m ->
                    val host = m["host"].orEmpty().trim()
                    confirmResolved(sourceManager, type, sourceConfig(m, "", host.ifBlank { type.displayName() }))
                }
            }
        } else null

    // The dialog auto-connects only when no error was passed in; otherwise it opens showing that
    // error. The port default comes from the type.
    GenericConnectDialog(
        title = type.displayName(),
        formFields = serverFormFields(type),
        savedLibraries = snapshot,
        onDismiss = onDismiss,
        onSaved = onSaved,
        doConnect = doConnect,
        doListDir = doListDir,
        composeServerAddr = composeUrl,
        onFeiniuConfirm = onFeiniuConfirm,
        onResolveConfirm = onResolveConfirm,
        onPathChosen = onPathChosen,
        fixedDefaults = mapOf("port" to type.defaultPort().toString()),
        autoConnect = error.isBlank(),
        initialConnectError = error.ifBlank { null },
        oauthButtonLabel = if (type == MediaServerType.PLEX) I18n.t("Plex 官方账号授权") else null,
        onOAuthFlow = if (type == MediaServerType.PLEX) startPlexOAuth else null,
        oauthGoal = type == MediaServerType.PLEX,
        autoDetectServerOnOAuth = type == MediaServerType.PLEX,
        allowBrowseDirs = type != MediaServerType.FEINIU,     // 飞牛影视跳过目录浏览
        modifier = Modifier.fillMaxSize().imePadding(),
    )

    // OAuth 进行中提示
    oauthStatus.value?.let { status ->
        PlexOAuthStatusDialog(
            statusText = status,
            authUrl = oauthAuthUrl.value,
            onReopen = remember(context) { { openAuthInBrowser(context, oauthAuthUrl, oauthAuthUrl.value) } },
            onCopy = remember(clipboard) { { clipboard.setText(AnnotatedString(oauthAuthUrl.value)) } },
            onCancel = remember { { oauthCancel.value?.complete(Unit) } },
        )
    }
}

/**
 * 记下授权链接，并用系统「打开链接」意图（FLAG_ACTIVITY_NEW_TASK）拉起默认浏览器。
 *
 * 返回 true=浏览器已拉起；false=未找到可用浏览器。
 */
private fun openAuthInBrowser(context: Context, authUrlState: MutableState<String>, authUrl: String): Boolean {
    // The URL is stored before the launch attempt so the reopen and copy actions use it whatever
    // happens.
    authUrlState.value = authUrl
    return try {
        // `FLAG_ACTIVITY_NEW_TASK` lets `startActivity` work even when the context is not an
        // Activity; any exception, such as no handler for the URL, returns false.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            ),
        ); true
    } catch (e: Exception) {
        false
    }
}

internal fun confirmResolved(sourceManager: SourceManager, type: MediaServerType, cfg: ServerSourceConfig) {
    // This delegates directly to the source manager.
    sourceManager.confirmServerSource(cfg)
}

/** 由地址、HTTP(S) 开关与端口拼出完整服务器地址；端口加在主机之后、子路径之前，地址自带端口时不再追加。 */
private fun composeServerUrl(values: Map<String, String>, type: MediaServerType): String {
    val raw = values["host"].orEmpty().trim().trimEnd()
    // A blank host yields "", so the connection uses an empty base URL.
    if (raw.isBlank()) return ""
    val hasScheme = raw.startsWith("http://") || raw.startsWith("https://")
    // An explicit scheme in the host wins over the `useHttps` toggle.
    val scheme = if (hasScheme) raw.substringBefore("://") else if (values["useHttps"] == "true") "https" else "http"
    val hostAndPath = if (hasScheme) raw.substringAfter("://") else raw
    if (hostAndPath.isBlank()) return ""
    // Text that OkHttp cannot parse is returned as typed, without a port.
    val parsed = "$scheme://$hostAndPath".toHttpUrlOrNull() ?: return "$scheme://$hostAndPath"
    val authority = hostAndPath.substringBefore('/')
    // Example: "nas.local:32400/web" parses to port 32400, which is not 80, so it is returned
    // unchanged. "nas.local:80" has the default port, but its authority contains ':', so it is
    // also unchanged. Text after the last ']' is checked, so colons inside IPv6 brackets do not
    // count.
    if (parsed.port != (if (scheme == "https") 443 else 80) || ':' in authority.substringAfterLast(']')) return "$scheme://$hostAndPath"
    // A missing or non-numeric port field falls back to the type's default port.
    val port = values["port"]?.trim()?.toIntOrNull() ?: type.defaultPort()
    return if (port > 0) "$scheme://$authority:$port${hostAndPath.removePrefix(authority)}" else "$scheme://$hostAndPath"
}

/** 各服务器类型的表单字段。 */
private fun serverFormFields(type: MediaServerType): List<ConnectFormField> = when (type) {
    // ZSPACE has the only form with both login fields and an HTTPS toggle.
    MediaServerType.ZSPACE -> listOf(
        ConnectFormField("host", I18n.t(""), placeholder = ""),
        ConnectFormField("port", I18n.t(""), placeholder = I18n.t(""), default = type.defaultPort().toString()),
        ConnectFormField("username", I18n.t(""), placeholder = I18n.t("")),
        ConnectFormField("password", I18n.t(""), isPassword = true),
        ConnectFormField("useHttps", I18n.t(""), default = "false", isToggle = true),
    )
    // The Plex form has no username or password field; the OAuth prefill supplies the password
    // key.
    MediaServerType.PLEX -> listOf(
        ConnectFormField("host", I18n.t(""), placeholder = ""),
        ConnectFormField("port", I18n.t(""), placeholder = I18n.t(""), default = type.defaultPort().toString()),
        ConnectFormField("useHttps", I18n.t(""), default = "false", isToggle = true),
    )
    else -> {
        val hostValue = if (type == MediaServerType.FEINIU) "" else ""
        listOf(
            ConnectFormField("host", I18n.t(""), placeholder = "", default = hostValue),
            ConnectFormField("port", I18n.t(""), placeholder = I18n.t(""), default = type.defaultPort().toString()),
            ConnectFormField("username", I18n.t(""), placeholder = I18n.t(""), default = ""),
            ConnectFormField("password", I18n.t(""), placeholder = I18n.t(""), default = "", isPassword = true),
        )
    }
}

// ===== Plex OAuth 提示弹窗 =====
@Composable
private fun PlexOAuthStatusDialog(
    statusText: String,
    authUrl: String,
    onReopen: () -> Unit,
    onCopy: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing the dialog with back or an outside tap acts as cancel and completes the OAuth
    // deferred.
    Dialog(onDismissRequest = onCancel) {
        Surface(
            shape = RoundedCornerShape(DT.RADIUS_LG),
            color = DT.BG_ELEVATED,
        ) {
            Column {
                Text(statusText)
                // The raw URL is shown so it can be read or typed by hand when copying is not
                // possible.
                Text(authUrl)
                Row {
                    // Reopening calls `openAuthInBrowser` again with the stored URL; it does not
                    // restart polling or create a new PIN.
                    TextButton(onClick = onReopen) { Text("重新打开浏览器") }
                    TextButton(onClick = onCopy) { Text("复制授权链接") }
                    TextButton(onClick = onCancel) { Text("取消") }
                }
            }
        }
    }
}
