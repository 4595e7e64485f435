/*
 * Shows the media-server video grid: a Compose screen that reads three flows from
 * EmbyGridViewModel and passes them to the shared CommonVideoListScreen. The view model's Content
 * supplies the library chips, the selected library, the current backend and its videos. The header
 * holds a backend chip whose dropdown calls back into the view model to switch servers. It also
 * shows a hint when nothing can be listed. Each backend type is mapped to a brand drawable for the
 * chip and for the menu rows.
 */
package com.quatano.android.ui.screens.emby

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.R
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.server.MediaServerType
import com.quatano.android.ui.common.CommonVideoListScreen
import com.quatano.android.ui.common.ListFilterState
import com.quatano.android.ui.common.SourceTab
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.screens.connect.displayName
import com.quatano.android.ui.theme.DT

@Composable
fun EmbyGridScreen(navController: NavController) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so the same model
    // is reused across recompositions of this screen.
    val model: EmbyGridViewModel = viewModel()
    // Each collectAsState below turns a flow into Compose state, so any new emission recomposes
    // the parts of the screen that read it.
    val content by model.content.collectAsState()
    val serverNames by model.backendServerNames.collectAsState()
    val favoriteKeys by model.favoriteKeys.collectAsState()
    // The tabs are rebuilt only when the chips list changes, and each chip string is passed as
    // both SourceTab arguments.
    val tabs = remember(content.chips) {
        content.chips.map { SourceTab(it, it) }
    }
    // Inside the scaffold, the library callback is remembered per model, so each recomposition
    // passes the same lambda instance. A null selection is dropped instead of being forwarded to
    // selectLibrary.
    Scaffold { innerPadding ->
        val onSelectLibrary: (String?) -> Unit = remember(model) {
            { name -> if (name != null) model.selectLibrary(name) }
        }
        // The filter state is looked up for the current backend on every recomposition, so
        // switching backend also switches to that backend's filter.
        val filterState: ListFilterState = model.filterStateFor(content.backend)
        // With showAllTab false only the chip tabs appear. A video click navigates to the detail
        // route built from the video id as a string.
        CommonVideoListScreen(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            tabs = tabs,
            selectedLibrary = content.selectedLibrary,
            onSelectLibrary = onSelectLibrary,
            header = {
                EmbyGridHeader(vm = model, content = content, serverNames = serverNames)
            },
            showAllTab = false,
            filterState = filterState,
            videos = content.videos,
            favoriteKeys = favoriteKeys,
            onRefresh = model::refresh,
            onVideoClick = { video ->
                navController.navigate(Routes.videoDetail(video.id.toString()))
            },
        ) {
            // This trailing slot shows the number of videos currently loaded, for example "12" for
            // twelve items.
            Text(
                text = content.videos.size.toString(),
                color = DT.TEXT_TERTIARY,
                fontSize = 12.sp,
            )
        }
    }
}

/** 顶部：媒体服下拉 chip；没有服务器片源、或当前服还没扫到影片时给出提示。 */
@Composable
private fun EmbyGridHeader(
    vm: EmbyGridViewModel,
    content: EmbyGridViewModel.Content,
    serverNames: Map<MediaServerType, String>,
) {
    // The backend chip always renders, and the hint line below it appears only when there is
    // something to tell.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BackendDropdownChip(vm.backends, content.backend, serverNames, vm::selectBackend)
        // The missing-config case is checked first, so a user with no servers sees "add a source"
        // rather than "scan first", even though their video list is also empty.
        val hint = when {
            !content.hasAnyServerConfig -> "尚未添加服务器片源（Emby/Jellyfin/Plex/飞牛）\n请到「源管理」中添加"
            content.videos.isEmpty() -> "该片源暂无影片，请先在「源管理」中扫描"
            else -> null
        }
        // The Chinese literal is passed to I18n.t for translation, and a null hint renders
        // nothing.
        hint?.let { Text(I18n.t(it), color = DT.TEXT_TERTIARY, fontSize = 12.sp) }
    }
}

@Composable
private fun BackendDropdownChip(
    backends: List<MediaServerType>,
    type: MediaServerType,
    serverNames: Map<MediaServerType, String>,
    onSelect: (MediaServerType) -> Unit,
) {
    // Whether the menu is open is local UI state held by remember. It is not kept in the view
    // model and starts closed whenever this chip enters composition.
    var menuOpen by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu an anchor, so the menu opens at the chip's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .background(
                    color = DT.BG_OVERLAY,
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable { menuOpen = true }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Image(
                painter = painterResource(backendBrandIcon(type)),
                contentDescription = type.displayName(),
                modifier = Modifier.size(16.dp),
            )
            // 用用户自定义的服务器名（如「家庭 Jellyfin」）做标题，没设
            // 名字时回退到品牌名。
            val title = serverNames[type]?.takeIf { it.isNotBlank() }
                ?: type.displayName()
            Text(
                text = title,
                color = DT.TEXT_PRIMARY,
                fontSize = 13.sp,
                // 限制最大宽度，名字太长时截断显示。
                modifier = Modifier.widthIn(max = 130.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "▾",
                color = DT.TEXT_TERTIARY,
                fontSize = 12.sp,
            )
        }
        // Tapping outside the menu closes it through onDismissRequest without changing the
        // backend.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // The row label uses the same blank-name fallback as the chip title. A click reports
            // the backend and then closes the menu, and only the current backend gets a check
            // mark.
            backends.forEach { backendType ->
                DropdownMenuItem(
                    text = {
                        Text(
                            serverNames[backendType]?.takeIf { it.isNotBlank() }
                                ?: backendType.displayName(),
                            color = DT.TEXT_PRIMARY,
                        )
                    },
                    onClick = {
                        onSelect(backendType)
                        menuOpen = false
                    },
                    leadingIcon = {
                        Image(
                            painter = painterResource(backendBrandIcon(backendType)),
                            contentDescription = backendType.displayName(),
                            modifier = Modifier.size(18.dp),
                        )
                    },
                    trailingIcon = {
                        if (backendType == type) {
                            Text(
                                "✓",
                                color = DT.ACCENT_DEFAULT,
                                fontSize = 13.sp,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * The when has no else branch, so any new MediaServerType value needs a branch here before this
 * compiles.
 */
private fun backendBrandIcon(type: MediaServerType): Int =
    when (type) {
        MediaServerType.EMBY -> R.drawable.ic_emby
        MediaServerType.JELLYFIN -> R.drawable.ic_jellyfin
        MediaServerType.PLEX -> R.drawable.ic_plex
        MediaServerType.FEINIU -> R.drawable.ic_feiniu
        // ZSPACE shares the FEINIU drawable, so both backends show the same icon.
        MediaServerType.ZSPACE -> R.drawable.ic_feiniu
    }
