package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.component.BtnKind
import com.quatano.android.ui.component.UiButton
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.launch

private enum class ConnectPage { FORM, SHARES, BROWSE }

/**
 * 通用连接页：已保存连接 + 表单 → 连接（SMB 先选共享）→ 浏览目录 → 选定路径保存。
 *
 * [MediaServerRoute] 与 [ProtocolConnectRoute] 用两套参数名调用；同义参数中前者的名字以后者为默认值
 * （formFields=fields、savedLibraries=connections、doConnect=onConnect、doListDir=onListDir、
 * composeServerAddr=serverKeyOf、onResolveConfirm=onSaveConnection、fixedDefaults=defaultValues），
 * onPathChosen 缺省为 onConfirmPath 后回调 onSaved。
 */
@Composable
fun GenericConnectDialog(
    title: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier,
    fields: List<ConnectFormField> = emptyList(),
    formFields: List<ConnectFormField> = fields,
    connections: List<GenericConnection> = emptyList(),
    savedLibraries: List<GenericConnection> = connections,
    onConnect: suspend (Map<String, String>) -> String? = { null },
    doConnect: suspend (Map<String, String>) -> String? = onConnect,
    onListDir: suspend (Map<String, String>, String) -> List<BrowseEntry> = { _, _ -> emptyList() },
    doListDir: suspend (Map<String, String>, String) -> List<BrowseEntry> = onListDir,
    onValidate: (suspend (Map<String, String>) -> List<String>)? = null,
    onSelectShare: (suspend (String, Map<String, String>) -> String)? = null,
    serverKeyOf: (Map<String, String>) -> String = { "" },
    composeServerAddr: (Map<String, String>) -> String = serverKeyOf,
    onSaveConnection: (Map<String, String>, Boolean, String) -> Unit = { _, _, _ -> },
    onResolveConfirm: (Map<String, String>, Boolean, String) -> Unit = onSaveConnection,
    onConfirmPath: (Map<String, String>, String) -> Unit = { _, _ -> },
    onPathChosen: (Map<String, String>, String) -> Unit = { m, p -> onConfirmPath(m, p); onSaved() },
    onFeiniuConfirm: ((Map<String, String>) -> Unit)? = null,
    defaultValues: Map<String, String> = emptyMap(),
    fixedDefaults: Map<String, String> = defaultValues,
    addMode: Boolean = true,
    initialSourceId: String? = null,
    autoConnect: Boolean = false,
    initialConnectError: String? = null,
    oauthButtonLabel: String? = null,
    onOAuthFlow: (suspend ((Map<String, String>, String?) -> Unit) -> Unit)? = null,
    oauthGoal: Boolean = false,
    autoDetectServerOnOAuth: Boolean = false,
    allowBrowseDirs: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // 新建表单的初值：字段默认值，再叠加调用方给的默认值。
    val blank = remember(formFields, fixedDefaults) {
        formFields.filter { it.default.isNotEmpty() }.associate { it.key to it.default } + fixedDefaults
    }
    // 编辑：initialSourceId 对应的已保存连接（GenericConnection.id 取自 sourceId 的 hashCode）。
    val initial = remember { initialSourceId?.let { id -> savedLibraries.firstOrNull { it.id == id.hashCode().toLong() } } }
    var values by remember { mutableStateOf(blank + initial?.config.orEmpty()) }
    var editing by remember { mutableStateOf(initial != null || !addMode) }
    var oldKey by remember { mutableStateOf(initial?.let { composeServerAddr(it.config) }.orEmpty()) }
    var page by remember { mutableStateOf(ConnectPage.FORM) }
    var error by remember { mutableStateOf(initialConnectError) }
    var busy by remember { mutableStateOf(false) }
    var shares by remember { mutableStateOf(emptyList<String>()) }
    var trail by remember { mutableStateOf(emptyList<Pair<String, String>>()) } // 浏览栈：名称 to 路径
    var entries by remember { mutableStateOf(emptyList<BrowseEntry>()) }
    var loading by remember { mutableStateOf(false) }
    val path = trail.lastOrNull()?.second ?: "/"

    // 浏览用的配置去掉 "dir"（已保存的根）：浏览路径从服务器根算起。
    suspend fun browse(to: List<Pair<String, String>>) {
        trail = to
        loading = true
        val result = doListDir(values - "dir", to.lastOrNull()?.second ?: "/")
        // 期间已跳到别的目录：丢弃这次结果，由最新一次加载收尾。
        if (trail !== to) return
        entries = result
        loading = false
    }

    suspend fun selectShare(share: String) {
        busy = true
        val chosen = onSelectShare?.invoke(share, values) ?: share
        busy = false
        if (chosen.isBlank()) {
            error = I18n.t("连接失败")
            page = ConnectPage.FORM
            return
        }
        values = values + ("share" to chosen)
        page = ConnectPage.BROWSE
        browse(emptyList())
    }

    suspend fun connect() {
        busy = true
        error = null
        val found = onValidate?.invoke(values).orEmpty()
        // SMB 找到共享时直接进入选共享；否则按连接结果报错。
        val failure = if (found.isEmpty()) doConnect(values) else null
        busy = false
        if (failure != null) {
            error = failure.ifBlank { I18n.t("连接失败") }
            return
        }
        onResolveConfirm(values, editing, oldKey)
        when {
            found.size == 1 -> selectShare(found.single())
            found.isNotEmpty() -> { shares = found; page = ConnectPage.SHARES }
            !allowBrowseDirs -> { onFeiniuConfirm?.invoke(values); onSaved() }
            else -> { page = ConnectPage.BROWSE; browse(emptyList()) }
        }
    }

    fun load(c: GenericConnection?) {
        values = blank + c?.config.orEmpty()
        editing = c != null
        oldKey = c?.let { composeServerAddr(it.config) }.orEmpty()
        error = null
        page = ConnectPage.FORM
        if (c != null && autoConnect) scope.launch { connect() }
    }

    LaunchedEffect(Unit) { if (initial != null && autoConnect) connect() }

    Column(modifier = modifier.background(DT.BG_BASE)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { if (page == ConnectPage.FORM) onDismiss() else page = ConnectPage.FORM },
                content = backButtonContent,
            )
            Text(
                text = title, modifier = Modifier.weight(1f), color = DT.TEXT_PRIMARY,
                style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            when (page) {
                ConnectPage.FORM -> if (savedLibraries.isNotEmpty()) TextButton(onClick = { load(null) }, content = addServerButtonContent)
                ConnectPage.SHARES -> IconButton(onClick = { page = ConnectPage.FORM }, content = cancelIconContent)
                ConnectPage.BROWSE -> TextButton(onClick = { onPathChosen(values, path) }) { Text(I18n.t("选择此目录")) }
            }
        }
        error?.let { Text(it, color = DT.ERROR, fontSize = DT.FONT_SM.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        when (page) {
            ConnectPage.FORM -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(savedLibraries, key = { "saved-${it.id}" }) { c ->
                    Text(
                        text = c.name,
                        color = if (editing && c.config == values) DT.ACCENT else DT.TEXT_PRIMARY,
                        modifier = Modifier.fillMaxWidth().clickable { load(c) }.padding(vertical = 8.dp),
                    )
                }
                @Suppress("UNCHECKED_CAST")
                items(
                    formFields.size,
                    key = ItemKeyLookup({ (it as ConnectFormField).key }, formFields),
                    contentType = ItemContentTypeLookup(NullItemKey, formFields),
                    itemContent = ConnectFormItemContent(formFields, values) { k, v -> values = values + (k to v) }
                        as @Composable LazyItemScope.(Int) -> Unit,
                )
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                        if (oauthButtonLabel != null && onOAuthFlow != null) {
                            UiButton(
                                text = oauthButtonLabel,
                                kind = if (oauthGoal) BtnKind.Primary else BtnKind.Secondary,
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    scope.launch {
                                        onOAuthFlow { prefill, message ->
                                            values = values + prefill
                                            error = message
                                            if (prefill.isNotEmpty() && message == null && autoDetectServerOnOAuth) scope.launch { connect() }
                                        }
                                    }
                                },
                            )
                        }
                        UiButton(
                            text = I18n.t("连接"), loading = busy, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                            onClick = { scope.launch { connect() } },
                        )
                    }
                }
            }
            ConnectPage.SHARES -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(shares) { share ->
                    Text(
                        text = share, color = DT.TEXT_PRIMARY, fontSize = DT.FONT_MD.sp,
                        modifier = Modifier.fillMaxWidth()
                            .clickable(onClick = ShareClickHandler({ scope.launch { selectShare(it) } }, share))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
            ConnectPage.BROWSE -> {
                val crumbs = listOf("/") + trail.map { it.first }
                val onCrumbClick: (Int) -> Unit = { i -> scope.launch { browse(trail.take(i)) } }
                LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    items(crumbs.size) { i -> BrowseBreadcrumbItem(crumbs, onCrumbClick)(this, i) }
                }
                val onEnterDir: (BrowseEntry.Dir) -> Unit = { d ->
                    scope.launch { browse(trail + (d.name to (path.trimEnd('/') + "/" + d.path.trimStart('/')))) }
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(if (loading) emptyList() else entries, key = { it.path + "|" + it.name }) { e ->
                        val isDir = e is BrowseEntry.Dir
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .let { if (isDir) it.clickable(onClick = EnterDirClickHandler(onEnterDir, e)) else it }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        ) {
                            Text(
                                if (isDir) "📁 ${e.name}" else "📄 ${e.name}",
                                color = if (isDir) DT.TEXT_PRIMARY else DT.TEXT_TERTIARY, fontSize = DT.FONT_MD.sp,
                            )
                            if (e is BrowseEntry.File) Text(formatSize(e.size), color = DT.TEXT_TERTIARY, fontSize = DT.FONT_XS.sp)
                        }
                    }
                }
            }
        }
    }
}
