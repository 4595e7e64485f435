/*
 * Shows the whole library as a poster grid through CommonVideoListScreen, reading videos,
 * per-video source labels, favourites and scan state from HomeViewModel. The tabs are the distinct
 * labels across all videos, sorted. The selected tab is stored in the filter state's filterSource
 * and narrows the grid to videos that carry that label. Pull-to-refresh calls the model's refresh
 * and reuses the scanning flag as the refreshing indicator. The header shows the title, the live
 * scan status and a quota notice.
 */
package com.quatano.android.ui.screens.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.common.CommonVideoListScreen
import com.quatano.android.ui.common.ComposableSingletonsCommonVideoListScreen
import com.quatano.android.ui.common.SourceTab
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.theme.DT

/**
 * 我的影视：整个片库按影片分组的海报宫格。片源标签做 tab（存在 filterSource 里），筛选/排序随设置保存；
 * 下拉刷新重扫本地；右上角 + 去源管理添加片源。
 */
@Composable
fun HomeScreen(navController: NavHostController) {
    // viewModel() ties the model to the current ViewModelStoreOwner, so the same instance and its
    // flows survive recomposition.
    val model: HomeViewModel = viewModel()
    val videos by model.videos.collectAsState()
    val labelSets by model.sourceLabelSets.collectAsState()
    val favoriteKeys by model.favoriteKeys.collectAsState()
    val isScanning by model.isScanning.collectAsState()
    val scanStatus by model.scanStatus.collectAsState()
    val quotaExhausted by model.scrapeQuotaExhausted.collectAsState()
    val filter = model.filterState
    // Recomputed only when labelSets changes. For example, {1:[NAS, Cloud], 2:[Cloud]} flattens to
    // [NAS, Cloud, Cloud], and distinct plus sorted turns that into the tabs [Cloud, NAS].
    val labels = remember(labelSets) { labelSets.values.flatten().distinct().sorted() }
    val source = filter.filterSource
    // A null source is the "All" tab, which leaves the list unfiltered. A video with no entry in
    // labelSets gets an empty set, so it is hidden under every specific tab.
    val shown = remember(videos, labelSets, source) {
        if (source == null) videos else videos.filter { source in labelSets[it.id].orEmpty() }
    }
    CommonVideoListScreen(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        tabs = labels.map { SourceTab(it, it) },
        selectedLibrary = source,
        onSelectLibrary = { filter.filterSource = it },
        header = {
            Column {
                Text(I18n.t("我的影视"), color = DT.TEXT_PRIMARY, fontSize = DT.FONT_TITLE.sp, fontWeight = FontWeight.Bold)
                // The status line appears only while a scan runs and has produced non-blank text.
                if (isScanning && scanStatus.isNotBlank()) Text(scanStatus, color = DT.TEXT_SECONDARY, fontSize = DT.FONT_SM.sp)
                if (quotaExhausted) Text(I18n.t("刮削额度已用完，开通会员后继续使用"), color = DT.WARNING, fontSize = DT.FONT_SM.sp)
            }
        },
        showAllTab = true,
        filterState = filter,
        videos = shown,
        favoriteKeys = favoriteKeys,
        onRefresh = model::refresh,
        onVideoClick = { navController.navigate(Routes.videoDetail(it.id.toString())) },
        isRefreshing = isScanning,
        sourceLabelOf = { labelSets[it.id].orEmpty().joinToString(" / ") },
    ) {
        // Trailing action slot: the + button opens the media library route, where sources are
        // added.
        IconButton(onClick = { navController.navigate(Routes.MEDIA_LIB) }) { ComposableSingletonsCommonVideoListScreen.addSourceIcon() }
    }
}
