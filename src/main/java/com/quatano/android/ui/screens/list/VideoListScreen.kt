/*
 * Shows the videos of one source as a searchable poster grid, filtered by category and grouped
 * into sections. VideoListScreen collects the video list and the search text from a
 * VideoListViewModel built for the source. It narrows that list by the text and by a category chip
 * held locally in the composition, then groups what remains into Section values for GroupedGrid.
 * GroupedGrid gives each section a full-width header followed by one ListPosterCard per video, and
 * tapping a card navigates to its detail route. typeOf supplies the one category key used for
 * filtering, for chips and for sections, while resInfo derives each card's resolution badge.
 */
package com.quatano.android.ui.screens.list

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items as lazyItems
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.ui.common.rememberHarmonisGridColumns
import com.quatano.android.ui.common.rememberHarmonisLargeScreen
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.theme.DT
import java.util.Locale

/**
 * One grid group: the typeOf label and its videos, kept in the order they had in the filtered
 * list.
 */
private data class Section(val category: String, val videos: List<VideoEntity>)

/** 按分类展示：优先用 category；category 为空时按 videoType 映射中文。 */
private fun VideoEntity.typeOf(): String {
    /**
     * Trimming makes a category of "  Drama " group and filter as "Drama"; a whitespace-only
     * category falls through to the videoType mapping.
     */
    val c = category.trim()
    if (c.isNotBlank()) return c
    return when {
        videoType.equals("Movie", true) -> com.quatano.android.common.utils.i18n.I18n.t("电影")
        // Series and Episode use the same I18n.t key, so both kinds share one section and one
        // chip.
        videoType.equals("Series", true) -> com.quatano.android.common.utils.i18n.I18n.t("剧集")
        videoType.equals("Episode", true) -> com.quatano.android.common.utils.i18n.I18n.t("剧集")
        // Any other non-blank videoType shares one generic label; only a blank videoType reaches
        // the last branch.
        videoType.isNotBlank() -> com.quatano.android.common.utils.i18n.I18n.t("视频")
        else -> com.quatano.android.common.utils.i18n.I18n.t("未分类")
    }
}

/**
 * 影片列表（按片源 sourceId 加载），支持搜索与分类筛选，按分类分组的网格展示。
 */
@Composable
fun VideoListScreen(
    navController: NavController,
    sourceName: String,
    sourceId: String
) {
    val app = LocalContext.current.applicationContext as Application
    // viewModel returns the instance already stored for the current owner if one exists, so the
    // factory, and with it sourceId, is used only when no instance exists yet.
    val vm: VideoListViewModel = viewModel(
        factory = VideoListViewModel.Factory(app, sourceId)
    )
    // Typing goes through vm.setQuery and returns here via query, so the view model holds the
    // search text, while selectedCategory lives only in this composition.
    val all by vm.videos.collectAsState()
    val query by vm.query.collectAsState()
    var selectedCategory by remember { mutableStateOf<String?>(null) }

    // Only matching uses the trimmed copy; the field still shows query as typed, so " abc "
    // searches for "abc" and a query of only spaces counts as no search.
    val q = query.trim()
    // Recomputed only when the list, the trimmed text or the selection changes. A video passes
    // when any one of the three fields contains the text, ignoring case, and its typeOf label
    // equals the chosen chip exactly; personsJson is searched as raw text.
    val filtered = remember(all, q, selectedCategory) {
        all.filter {
            (q.isEmpty()
                    || it.title.contains(q, ignoreCase = true)
                    || it.overview.contains(q, ignoreCase = true)
                    || it.personsJson.contains(q, ignoreCase = true))
                    && (selectedCategory == null || it.typeOf() == selectedCategory)
        }
    }

    // Chips come from the full list, so every category stays available regardless of the current
    // search or selection.
    val categories = remember(all) {
        // distinct keeps first-appearance order, so chips follow the order of the list, while
        // sections are sorted by label.
        all.map { it.typeOf() }.distinct()
    }

    // 搜索/筛选后按类型重新分组（保持组内原顺序）
    val sections = remember(filtered) {
        // groupBy keeps each group in list order; sortedBy orders sections by plain string
        // comparison of the label, so section order can differ from chip order.
        filtered.groupBy { it.typeOf() }
            .map { (k, v) -> Section(k, v) }
            .sortedBy { it.category }
    }

    Scaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Top bar
            Row(
                Modifier.fillMaxWidth().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Default.ArrowBack, com.quatano.android.common.utils.i18n.I18n.t("返回"))
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        sourceName.ifBlank { com.quatano.android.common.utils.i18n.I18n.t("影片列表") }, color = DT.TEXT_PRIMARY,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // Counts the filtered list, so the number drops as the search or a chip
                    // narrows it.
                    Text(
                        "${com.quatano.android.common.utils.i18n.I18n.t("共")} ${filtered.size} ${com.quatano.android.common.utils.i18n.I18n.t("部")}", color = DT.TEXT_SECONDARY,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // 搜索框
            TextField(
                value = query,
                onValueChange = vm::setQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(36.dp),
                textStyle = TextStyle(color = DT.TEXT_PRIMARY, fontSize = 15.sp),
                placeholder = { Text("搜索", color = DT.TEXT_TERTIARY, fontSize = 15.sp) },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = DT.TEXT_TERTIARY, modifier = Modifier.size(20.dp)) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = DT.BG_INPUT,
                    unfocusedContainerColor = DT.BG_INPUT,
                    disabledContainerColor = DT.BG_INPUT,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    cursorColor = DT.ACCENT
                )
            )

            // 类型标签栏（横向）
            if (categories.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The "all" chip is selected exactly when no category is chosen, and clicking
                    // it clears the choice.
                    item {
                        FilterChip(
                            selected = selectedCategory == null,
                            onClick = { selectedCategory = null },
                            label = { Text(com.quatano.android.common.utils.i18n.I18n.t("全部")) },
                            colors = chipColors()
                        )
                    }
                    // lazyItems is the LazyRow items function renamed on import so it does not
                    // clash with the grid items used in GroupedGrid.
                    lazyItems(categories) { cat ->
                        FilterChip(
                            selected = selectedCategory == cat,
                            onClick = { selectedCategory = if (selectedCategory == cat) null else cat },
                            label = { Text(cat) },
                            colors = chipColors()
                        )
                    }
                }
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (filtered.isEmpty()) {
                    Column(
                        Modifier.fillMaxSize().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Tells an empty source apart from a search or chip that matched nothing.
                        Text(
                            if (all.isEmpty()) com.quatano.android.common.utils.i18n.I18n.t("该片源暂无影片") else com.quatano.android.common.utils.i18n.I18n.t("没有匹配的影片"),
                            color = DT.TEXT_PRIMARY, style = MaterialTheme.typography.titleMedium
                        )
                    }
                } else {
                    GroupedGrid(
                        sections = sections,
                        onClick = { v -> navController.navigate(Routes.videoDetail(v.id.toString())) }
                    )
                }
            }
        }
    }
}

/** 按 category 分组的多列网格，分组标题跨整行（使用 GridItemSpan 实现）。 */
@Composable
private fun GroupedGrid(
    sections: List<Section>,
    onClick: (VideoEntity) -> Unit
) {
    val gridState = rememberLazyGridState()
    val largeScreen = rememberHarmonisLargeScreen()
    // Column count and the padding and spacing below all depend on these two values.
    val gridCols = rememberHarmonisGridColumns()

    LazyVerticalGrid(
        columns = GridCells.Fixed(gridCols),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(
            start = if (largeScreen) 12.dp else 6.dp,
            top = 12.dp,
            end = if (largeScreen) 12.dp else 6.dp,
            bottom = 80.dp
        ),
        verticalArrangement = Arrangement.spacedBy(if (largeScreen) 18.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(if (largeScreen) 16.dp else 10.dp)
    ) {
        // Each section emits a header spanning maxLineSpan, so it always starts a new row; a group
        // ending mid-row leaves the rest of that row empty. Headers are keyed by label and cards
        // by id, and lazy grid keys must be unique, so the same id must not appear twice in the
        // list.
        for (sec in sections) {
            // 分组标题跨满整行
            item(
                key = "header-${sec.category}",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 2.dp, end = 2.dp, top = 8.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = sec.category,
                        color = DT.TEXT_PRIMARY,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Number of videos in this group after filtering.
                    Text(
                        text = "${sec.videos.size}",
                        color = DT.TEXT_TERTIARY,
                        fontSize = 12.sp
                    )
                }
            }
            // 该组的卡片
            items(
                items = sec.videos,
                key = { it.id }
            ) { v ->
                ListPosterCard(v, onClick = { onClick(v) })
            }
        }
    }
}

@Composable
private fun ListPosterCard(entity: VideoEntity, onClick: () -> Unit) {
    val largeScreen = rememberHarmonisLargeScreen()
    // Ratios are width over height: 9/16 = 0.5625 on large screens and about 0.667 otherwise, used
    // until the poster has loaded.
    val fallbackRatio = if (largeScreen) 9f / 16f else 2f / 3f
    // Keyed on largeScreen and entity.id, so a measured ratio resets to the fallback when the
    // screen class changes or this slot shows another video.
    var posterRatio by remember(largeScreen, entity.id) { mutableStateOf(fallbackRatio) }

    Column(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
    ) {
        // aspectRatio takes width over height, so the box height is the card width divided by
        // posterRatio.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(posterRatio)) {
            // A blank poster becomes a null model, so no image loads and only the card background
            // shows.
            AsyncImage(
                model = entity.poster.ifBlank { null },
                contentDescription = entity.title,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(6.dp))
                    .background(DT.BG_CARD),
                contentScale = ContentScale.Fit,
                // 加载成功后按海报原始宽高比调整卡片比例，限制在 0.5~1 之间
                onSuccess = { state ->
                    val size = state.painter.intrinsicSize
                    if (size.width > 0f && size.height > 0f) {
                        // A 1000x1500 poster gives 0.667 and is kept, 1920x1080 gives 1.78 and
                        // becomes 1 (square), and 400x1000 gives 0.4 and becomes 0.5. The check
                        // above skips zero sizes and Size.Unspecified, whose NaN fails both
                        // comparisons.
                        posterRatio = (size.width / size.height).coerceIn(0.5f, 1f)
                    }
                }
            )
            // 评分 badge（左上）
            if (entity.rating.isNotBlank()) {
                // The rating string is shown as stored, followed by a suffix from I18n.t.
                Text(
                    text = "${entity.rating} ${com.quatano.android.common.utils.i18n.I18n.t("分")}",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 4.dp, top = 8.dp)
                        .background(DT.BG_SCRIM, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = DT.RATING,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // 分辨率 badge（右上，从 filePath 解析）
            val res = entity.resInfo()
            // resInfo returns an empty string when no resolution token is found, so no badge is
            // drawn.
            if (res.isNotEmpty()) {
                // Only "4K" and "HD" have their own colours; values such as "720P" use the third.
                val badgeColor = when (res) {
                    "4K" -> DT.BADGE_4K
                    "HD" -> DT.BADGE_HD
                    else -> DT.BADGE_OTHER
                }
                Text(
                    text = res,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.dp, end = 4.dp)
                        .background(badgeColor, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Color.Black,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // 进度条（底部，有播放进度时显示）
            if (entity.progress > 0 && entity.duration > 0) {
                // With progress 30 and duration 120 the bar shows 0.25; clamping draws a full bar
                // when progress exceeds duration. Both values must be positive, so the division
                // never uses a zero duration.
                LinearProgressIndicator(
                    progress = {
                        (entity.progress / entity.duration.toFloat()).coerceIn(0f, 1f)
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp)
                        .height(3.dp),
                    color = DT.RATING,
                    trackColor = DT.PROGRESS_BUFFER
                )
            }
        }
        // The title always takes one line and is cut with an ellipsis.
        Text(
            entity.title,
            modifier = Modifier.padding(top = 6.dp),
            color = DT.TEXT_PRIMARY,
            fontSize = if (largeScreen) 13.sp else 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (entity.year.isNotBlank()) {
            // Shown only for a non-blank year, so cards without one are shorter.
            Text(
                entity.year,
                color = DT.TEXT_TERTIARY,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
    }
}

/** 从 filePath 或 videoSrc 解析分辨率 */
private fun VideoEntity.resInfo(): String {
    // filePath wins; videoSrc is used only when filePath is blank.
    val src = this.filePath.ifBlank { this.videoSrc }
    // find takes only the first match. The \b anchors need a non-word character or an end next to
    // the token, so "Movie.1080p.mkv" matches but "x1080p" and "_1080p_" do not, since letters and
    // underscores are word characters.
    val m = Regex("""(\b(?:2160|1080|720|480|360)p\b|\b4[kK]\b|\buhd\b)""", RegexOption.IGNORE_CASE)
        .find(src)
    // No match yields an empty string.
    val raw = m?.groupValues?.get(1)?.uppercase(Locale.US) ?: ""
    if (raw.isEmpty()) return ""
    // Keeps only the digits: "1080P" gives 1080, "4K" gives 4 and "UHD" gives 0.
    val num = raw.replace("[^0-9]".toRegex(), "").toIntOrNull() ?: 0
    return when {
        // Order matters: "4K" has num 4 and would otherwise become "4P". "2160P" gives "4K",
        // "1080P" gives "HD" and "720P" stays "720P".
        num >= 2160 || raw == "4K" || raw == "UHD" -> "4K"
        num >= 1080 -> "HD"
        num > 0 -> "${num}P"
        else -> raw
    }
}

/**
 * Shared by the "all" chip and every category chip, so selected and unselected chips look the same
 * across the bar.
 */
@Composable
private fun chipColors(): androidx.compose.material3.SelectableChipColors =
    FilterChipDefaults.filterChipColors(
        containerColor = DT.BG_OVERLAY,
        labelColor = DT.TEXT_SECONDARY,
        selectedContainerColor = DT.ACCENT_SOFT,
        selectedLabelColor = DT.ACCENT
    )
