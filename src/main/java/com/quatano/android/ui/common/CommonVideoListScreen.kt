/*
 * Filters, sorts and renders a library's videos as a poster grid or list, with search, tab, filter
 * and sort controls. All control state lives in a ListFilterState that the screen reads and writes
 * directly. Each recomposition passes the videos through applyListFilter, which ANDs every filter
 * and then sorts by the chosen field. The header toggles search and the filter panel, the tab row
 * reports selection through onSelectLibrary, and a PullToRefreshBox shows an empty message, a
 * LazyVerticalGrid or a LazyColumn. FilterSortPanel and OptionRow build the chip rows, and
 * VideoListRow draws one list entry.
 */
package com.quatano.android.ui.common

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.ui.component.UiChip
import com.quatano.android.ui.component.UiSearchField
import com.quatano.android.ui.theme.DT
import kotlin.random.Random

/** One chip of the list's tab row: [id] is what the screen selects, [label] what it shows. */
data class SourceTab(val id: String, val label: String)

/** Sort fields, in the order of [ListFilterState.sortIndex] (the index that [sortValueText] reads). */
private val SORT_LABELS = listOf(
    "标题", "年份", "IMDb 评分", "烂番茄", "内容分级", "时长", "播放进度", "已播放",
    "添加日期", "查看日期", "分辨率", "比特率", "随机", "大小",
)
/**
 * The result of watchedStateOf is used as an index into this list, so it has to stay within these
 * three entries.
 */
private val STATUS_OPTIONS = listOf("未播放", "观看中", "已播放")
/**
 * Each option is a number with a trailing + or -, which threshold drops before parsing.
 */
private val RATING_OPTIONS = listOf("9+", "8+", "7+", "6+", "6-")
private val RT_OPTIONS = listOf("90+", "80+", "70+", "60+", "60-")
/**
 * Matched against playerEngine: Media3 maps to the first label, MPV to the second, and any other
 * engine to neither.
 */
private val ENGINE_OPTIONS = listOf("系统硬解", "MPV硬解")
/**
 * The first label selects favourites; the other selects videos that are not favourites.
 */
private val FAVORITE_OPTIONS = listOf("已收藏", "未收藏")

/** The key a favourite is stored under (the detail page toggles the same key). */
internal fun favoriteKeyOf(v: VideoEntity): String = v.videoSrc.ifBlank { v.filePath }

/** "9+" holds a value of 9 or more, "6-" one under 6; a missing value matches neither. */
private fun threshold(option: String?, value: Float?): Boolean = when {
    // With no option chosen every video passes; with one chosen, a video lacking the value is
    // excluded.
    option == null -> true
    value == null -> false
    // "6-" against 5.9 compares 5.9 < 6 and passes; "8+" against 8.0 passes through the >= branch.
    option.endsWith("-") -> value < option.dropLast(1).toFloat()
    else -> value >= option.dropLast(1).toFloat()
}

/** The list's filters (query, the eight filters, person) and sort applied to [videos]. */
internal fun applyListFilter(videos: List<VideoEntity>, f: ListFilterState, favoriteKeys: Set<String>, seed: Int = 0): List<VideoEntity> {
    // Trimming makes whitespace-only input switch the query and person filters off.
    val q = f.query.trim()
    val person = f.person.trim()
    // All conditions must hold. The query matches title, overview, directors or actors
    // case-insensitively, while the person match on directors, actors or writers is
    // case-sensitive. Decades use the first four characters of year, e.g. "1987" becomes "1980".
    // RT scores keep only digits, e.g. "85%" becomes 85.
    val filtered = videos.filter { v ->
        (q.isEmpty() || listOf(v.title, v.overview, v.directors, v.actors).any { it.contains(q, ignoreCase = true) }) &&
            (person.isEmpty() || listOf(v.directors, v.actors, v.writers).any { it.contains(person) }) &&
            (f.filterCategory == null || mappedMediaType(v.videoType, v.category).ifEmpty { "其他" } == f.filterCategory) &&
            (f.filterStatus == null || STATUS_OPTIONS[watchedStateOf(v.progress, v.duration)] == f.filterStatus) &&
            (f.filterDecade == null || v.year.take(4).toIntOrNull()?.let { it / 10 * 10 }?.toString() == f.filterDecade) &&
            threshold(f.filterRating, v.rating.toFloatOrNull()) &&
            threshold(f.filterRtScore, v.rtScore.filter { it.isDigit() }.toFloatOrNull()) &&
            (f.filterEngine == null || f.filterEngine == when {
                // Engine names compare case-insensitively.
                v.playerEngine.equals("Media3", true) -> "系统硬解"
                v.playerEngine.equals("MPV", true) -> "MPV硬解"
                else -> null
            }) &&
            (f.filterFavorite == null || (favoriteKeyOf(v) in favoriteKeys) == (f.filterFavorite == "已收藏"))
    }
    // Index 12 shuffles with the given seed, so the order stays the same while the seed does;
    // every other index sorts on one key, and an unknown index falls back to the lowercased title.
    val sorted = when (f.sortIndex) {
        12 -> filtered.shuffled(Random(seed))
        else -> filtered.sortedWith(compareBy<VideoEntity> { v ->
            when (f.sortIndex) {
                1 -> v.year
                // A rating or RT score that does not parse gives a null key; compareBy puts nulls
                // first, so they come last in descending order.
                2 -> v.rating.toFloatOrNull()
                3 -> v.rtScore.filter { it.isDigit() }.toIntOrNull()
                4 -> v.rated
                5 -> v.duration
                6 -> v.progress
                7 -> watchedStateOf(v.progress, v.duration)
                8 -> v.addedTime
                9 -> v.lastWatchedAt
                10 -> normalizeResolutionNum(resolutionDisplay(v))
                11 -> bitrateMbps(v)
                13 -> v.size
                else -> v.title.lowercase()
            } as Comparable<*>?
        })
    }
    // Descending reverses the ascending result; a shuffle is returned as it is, whatever sortAsc
    // says.
    return if (f.sortAsc || f.sortIndex == 12) sorted else sorted.reversed()
}

/**
 * The poster list that the library tabs share: a header with the caller's [header] and [content], search, a tab row
 * ([tabs], with "全部" first when [showAllTab]), the filter and sort panel of [filterState], and the filtered grid (or
 * list) of [videos]; pulling down calls [onRefresh].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonVideoListScreen(
    modifier: Modifier = Modifier,
    tabs: List<SourceTab>,
    selectedLibrary: String?,
    onSelectLibrary: (String?) -> Unit,
    header: @Composable () -> Unit,
    showAllTab: Boolean,
    filterState: ListFilterState,
    videos: List<VideoEntity>,
    favoriteKeys: Set<String>,
    onRefresh: () -> Unit,
    onVideoClick: (VideoEntity) -> Unit,
    isRefreshing: Boolean = false,
    sourceLabelOf: (VideoEntity) -> String = { "" },
    content: @Composable () -> Unit = {},
) {
    // Search starts open when a query is already set, and rememberSaveable keeps both toggles
    // across configuration changes.
    var searchOpen by rememberSaveable { mutableStateOf(filterState.query.isNotEmpty()) }
    var panelOpen by rememberSaveable { mutableStateOf(false) }
    // Remembered for this composition, so random order changes only when the screen is composed
    // anew.
    val seed = remember { Random.nextInt() }
    // Filtering and sorting run again on every recomposition of this screen.
    val shown = applyListFilter(videos, filterState, favoriteKeys, seed)
    Column(modifier.background(DT.BG_BASE)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = DT.SPACE_MD, vertical = DT.SPACE_SM), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { header() }
            content()
            // Closing search also clears the query, so hidden text no longer filters the list.
            IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) filterState.query = "" }) {
                if (searchOpen) ComposableSingletonsCommonVideoListScreen.closeSearchIcon() else ComposableSingletonsCommonVideoListScreen.searchIcon()
            }
            // The chip shows the active filter count above zero and stays highlighted while any
            // filter is active, even with the panel closed.
            UiChip(
                text = I18n.t("筛选") + filterState.activeFilterCount().takeIf { it > 0 }?.let { " $it" }.orEmpty(),
                selected = panelOpen || filterState.activeFilterCount() > 0,
                onClick = { panelOpen = !panelOpen },
            )
        }
        if (searchOpen) {
            UiSearchField(
                value = filterState.query,
                onValueChange = { filterState.query = it },
                placeholder = I18n.t("搜索电影标题、简介、导演、演员..."),
                modifier = Modifier.padding(horizontal = DT.SPACE_MD),
            )
        }
        // The all tab has an empty id: selecting it reports null, and a null selection highlights
        // it.
        val rowTabs = if (showAllTab) listOf(SourceTab("", I18n.t("全部"))) + tabs else tabs
        if (rowTabs.isNotEmpty()) {
            val tabItem = VideoListTabRowItem(rowTabs, selectedLibrary ?: "") { onSelectLibrary(it.id.ifEmpty { null }) }
            LazyRow(contentPadding = PaddingValues(horizontal = DT.SPACE_MD, vertical = DT.SPACE_SM), horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
                items(rowTabs.size) { tabItem(this, it) }
            }
        }
        if (filterState.person.isNotBlank()) {
            Row(
                Modifier.padding(horizontal = DT.SPACE_MD).background(DT.ACCENT_SOFT, RoundedCornerShape(DT.RADIUS_PILL))
                    .clickable { filterState.person = "" }.padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(filterState.person, color = DT.ACCENT_TEXT, fontSize = DT.FONT_SM.sp)
                ComposableSingletonsCommonVideoListScreen.clearPersonFilterIcon()
            }
        }
        // The panel gets the unfiltered videos, so its decade options cover the whole library, not
        // only the current result.
        if (panelOpen) FilterSortPanel(filterState, videos)
        PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The vertical scroll gives the pull gesture a scrollable child even when nothing
                // is listed.
                shown.isEmpty() -> Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
                    Text(I18n.t("暂无影片"), color = DT.TEXT_TERTIARY, fontSize = DT.FONT_BODY.sp)
                }
                filterState.isGrid -> {
                    val large = rememberHarmonisLargeScreen()
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(rememberHarmonisGridColumns()),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = DT.SPACE_MD, end = DT.SPACE_MD, top = DT.SPACE_SM, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(if (large) 18.dp else 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (large) 16.dp else 10.dp),
                    ) {
                        // Items are keyed by video id, so ids have to be unique within the
                        // filtered list.
                        items(shown.size, key = { shown[it].id }, itemContent = posterGridItemContent(shown, onVideoClick, sourceLabelOf, filterState.sortIndex))
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
                    items(shown.size, key = { shown[it].id }, itemContent = posterListItemContent(shown, filterState.sortIndex, onVideoClick))
                }
            }
        }
    }
}

/** Sort field and direction, grid or list, and one row of options per filter; a chip tapped again clears it. */
@Composable
private fun FilterSortPanel(f: ListFilterState, videos: List<VideoEntity>) {
    // Decades are newest first, e.g. "2014" gives "2010", and are recomputed only when videos
    // changes.
    val decades = remember(videos) {
        videos.mapNotNull { v -> v.year.take(4).toIntOrNull()?.let { (it / 10 * 10).toString() } }.distinct().sortedDescending()
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = DT.SPACE_MD), verticalArrangement = Arrangement.spacedBy(DT.SPACE_XS)) {
        // The shown index is clamped into range, and a deselect tap (null) leaves the sort
        // unchanged, so one field always stays chosen.
        OptionRow(I18n.t("按"), SORT_LABELS, SORT_LABELS[f.sortIndex.coerceIn(0, SORT_LABELS.lastIndex)]) { f.sortIndex = SORT_LABELS.indexOf(it ?: return@OptionRow) }
        // Direction and view chips ignore the deselect tap, so one chip of each pair stays
        // selected.
        OptionRow("", listOf("升序", "降序"), if (f.sortAsc) "升序" else "降序") { if (it != null) f.sortAsc = it == "升序" }
        OptionRow("", listOf("网格视图", "列表视图"), if (f.isGrid) "网格视图" else "列表视图") { if (it != null) f.isGrid = it == "网格视图" }
        OptionRow(I18n.t("类型"), ListFilterState.CATEGORY_OPTIONS, f.filterCategory) { f.filterCategory = it }
        OptionRow(I18n.t("播放状态"), STATUS_OPTIONS, f.filterStatus) { f.filterStatus = it }
        OptionRow(I18n.t("年代"), decades, f.filterDecade) { f.filterDecade = it }
        OptionRow(I18n.t("评分"), RATING_OPTIONS, f.filterRating) { f.filterRating = it }
        OptionRow(I18n.t("烂番茄"), RT_OPTIONS, f.filterRtScore) { f.filterRtScore = it }
        OptionRow(I18n.t("解码引擎"), ENGINE_OPTIONS, f.filterEngine) { f.filterEngine = it }
        OptionRow(I18n.t("收藏"), FAVORITE_OPTIONS, f.filterFavorite) { f.filterFavorite = it }
        if (f.activeFilterCount() > 0) {
            Text(
                I18n.t("重置"), color = DT.ACCENT, fontSize = DT.FONT_SM.sp,
                modifier = Modifier.clickable {
                    // Reset clears every filter, including filterSource, which has no row here;
                    // query, person and sort stay as they are.
                    f.filterSource = null; f.filterCategory = null; f.filterStatus = null; f.filterDecade = null
                    f.filterRating = null; f.filterRtScore = null; f.filterEngine = null; f.filterFavorite = null
                }.padding(vertical = DT.SPACE_XS),
            )
        }
    }
}

@Composable
private fun OptionRow(title: String, options: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = DT.TEXT_TERTIARY, fontSize = DT.FONT_SM.sp, modifier = Modifier.width(64.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(DT.SPACE_XS)) {
            items(options.size) { i ->
                val option = options[i]
                // Tapping the selected chip sends null, which clears that filter; labels go
                // through I18n for display but are compared and stored untranslated.
                UiChip(I18n.t(option), option == selected, { onSelect(if (option == selected) null else option) })
            }
        }
    }
}

/** One row of the list view: poster, title, year and the value of the active sort. */
@Composable
fun VideoListRow(video: VideoEntity, sortIndex: Int, onClick: () -> Unit) {
    // Large screens get a wider poster, and the same flag is passed to SortValueRow.
    val large = rememberHarmonisLargeScreen()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = DT.SPACE_MD, vertical = DT.SPACE_SM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank poster becomes a null model, so only the card background shows.
        AsyncImage(
            model = video.poster.takeIf { it.isNotBlank() },
            contentDescription = video.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(if (large) 64.dp else 48.dp).aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(DT.RADIUS_XS)).background(DT.BG_CARD),
        )
        Column(Modifier.weight(1f).padding(start = DT.SPACE_MD)) {
            Text(video.title, color = DT.TEXT_PRIMARY, fontSize = DT.FONT_BODY.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(video.year, color = DT.TEXT_TERTIARY, fontSize = DT.FONT_SM.sp, maxLines = 1)
        }
        SortValueRow(video, sortIndex, large, compact = true)
    }
}
