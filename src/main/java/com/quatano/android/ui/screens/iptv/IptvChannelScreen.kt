/*
 * Renders the channel browser for one IPTV subscription source as a top bar, a strip of group
 * chips and a three-column grid of channel cards. Every piece of displayed state comes from
 * IptvChannelViewModel flows collected at the top of IptvChannelScreen, and the grid shows the
 * list returned by model.filteredList(). User input flows back to the model through onSearch,
 * onSelectGroup and resetAndCheck. A tap on a card either shows a toast or navigates to the player
 * route by the channel's database id, depending on its check state and id. ChannelCard fades each
 * card according to its check state.
 */
package com.quatano.android.ui.screens.iptv

import android.app.Application
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.component.UiSearchField
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.responsive.rememberWidthBreakpoint
import com.quatano.android.ui.theme.DT
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide

/**
 * IPTV 订阅源内频道浏览页 — 卡片网格布局
 * 顶部：横向滚动分组栏 | 内容：卡片网格
 */

@Composable
fun IptvChannelScreen(
    navController: NavController,
    sourceUrl: String,
    model: IptvChannelViewModel = viewModel(
        factory = IptvChannelViewModel.Factory(
            LocalContext.current.applicationContext as Application,
            sourceUrl
        )
    )
) {
    // Each collectAsState subscribes to one model flow, so an emission on any of them recomposes
    // the screen with the new value.
    val channels by model.channels.collectAsState()
    val groups by model.groups.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val isChecking by model.isChecking.collectAsState()
    val statusText by model.statusText.collectAsState()
    val selectedGroup by model.selectedGroup.collectAsState()
    val searchText by model.searchText.collectAsState()
    val filterAvailable by model.filterAvailable.collectAsState()
    val context = LocalContext.current

    // filteredList() takes no arguments, so these four keys are the only thing that makes the
    // cached list recompute. An input it reads that is not listed here would leave the grid
    // showing the previous result.
    val filtered = remember(channels, selectedGroup, searchText, filterAvailable) {
        model.filteredList()
    }

    // Children stack top to bottom: the bar, the optional group strip, then either the spinner or
    // the grid. statusBarsPadding keeps the bar below the system status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .background(DT.BG_BASE)
    ) {
        // ===== 顶部栏: 返回 + 检测按钮 =====
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_SM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DT.SPACE_XS)
        ) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Lucide.ChevronLeft, null, modifier = Modifier.size(14.dp), tint = DT.TEXT_PRIMARY)
            }
            // The field shows the model's searchText and passes every edit to onSearch. The
            // resulting change to searchText then re-keys the filtered list above.
            UiSearchField(searchText, model::onSearch, I18n.t("搜索"), Modifier.weight(1f))

            // 检测按钮放在右边
            if (statusText.isNotEmpty()) {
                // The same statusText also appears under the loading spinner. Here it is squeezed
                // to one ellipsized line so it does not push the check button off the bar.
                Text(
                    text = statusText,
                    fontSize = (DT.FONT_SM - 1).sp,
                    color = DT.ACCENT_TEXT,
                    modifier = Modifier.padding(end = 10.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The button stays visible and looks the same during a check. Clicks are simply
            // ignored while isChecking is true, so resetAndCheck cannot be started again mid-run.
            Row(
                modifier = Modifier
                    .background(DT.ACCENT_SOFT, RoundedCornerShape(DT.RADIUS_XS))
                    .clickable { if (!isChecking) model.resetAndCheck() }
                    .padding(horizontal = DT.SPACE_SM, vertical = DT.SPACE_XS),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(I18n.t("检测"), fontSize = DT.FONT_SM.sp, color = DT.ACCENT_TEXT)
            }
        }

        // ===== 分组栏: 两行换行平铺 =====
        if (groups.size > 1) {
            // half rounds up, so the first row never has fewer chips than the second. For example,
            // 7 groups give half = 4, putting 4 chips on row one and 3 on row two. With one group
            // or none, the strip is not shown at all.
            val half = (groups.size + 1) / 2
            // A single horizontalScroll wraps both rows, so they scroll together as one block. The
            // fixed 76dp height with SpaceBetween holds two 32dp chips with a gap between them.
            Column(modifier = Modifier
                .fillMaxWidth()
                .height(76.dp)
                .horizontalScroll(rememberScrollState()), verticalArrangement = Arrangement.SpaceBetween) {
                // Line 1
                Row(
                    modifier = Modifier.padding(horizontal = DT.SPACE_BASE),
                    horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
                    verticalAlignment = Alignment.Top
                ) {
                    for (g in groups.take(half)) {
                        // indexOf gives each chip its position in the full groups list, not in its
                        // row, so only the very first group gets index 0. If two elements are
                        // equal, both resolve to the first one's position.
                        groupChip(g, groups.indexOf(g), selectedGroup, model::onSelectGroup)
                    }
                }
                // Line 2
                Row(
                    modifier = Modifier.padding(horizontal = DT.SPACE_BASE),
                    horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
                    verticalAlignment = Alignment.Top
                ) {
                    for (g in groups.drop(half)) {
                        groupChip(g, groups.indexOf(g), selectedGroup, model::onSelectGroup)
                    }
                }
            }
        }

        // ===== 频道卡片网格 =====
        if (isLoading) {
            // weight(1f) lets the spinner area take the remaining height below the bars, in the
            // same slot the grid fills when loading ends.
            Column(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = DT.ACCENT,
                    strokeWidth = 3.dp
                )
                if (statusText.isNotEmpty()) {
                    Text(
                        statusText,
                        fontSize = DT.FONT_BODY_SM.sp,
                        color = DT.TEXT_TERTIARY,
                        modifier = Modifier.padding(top = DT.SPACE_MD)
                    )
                }
            }
        } else {
            // "pending" and "fail" only show a toast. Any other checkState opens the player, but
            // only when dbId is non-zero. A dbId of 0 is treated as a channel not yet ready and
            // gets a wait toast instead.
            ChannelGrid(
                channels = filtered,
                selected = selectedGroup,
                onClick = { ch ->
                    when (ch.checkState) {
                        "pending" -> Toast.makeText(context, I18n.t("正在检测频道可用性..."), Toast.LENGTH_SHORT).show()
                        "fail" -> Toast.makeText(context, I18n.t("该频道不可用"), Toast.LENGTH_SHORT).show()
                        else -> {
                            if (ch.dbId != 0L) {
                                navController.navigate(Routes.player("${ch.dbId}"))
                            } else {
                                Toast.makeText(context, I18n.t("频道加载中，请稍候..."), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Chip index 0 acts as the "全部" entry. It is active when the selection is "全部", and tapping it
 * sends "全部" whatever its own name is. Every other chip matches and sends its own name, so
 * selecting "新闻" highlights only a later chip named "新闻". The trailing number is the group's avail
 * count.
 */
@Composable
private fun groupChip(g: IptvGroupCount, index: Int, selected: String, onSelect: (String) -> Unit) {
    val isActive = (index == 0 && selected == "全部") || (index > 0 && selected == g.name)
    Row(
        modifier = Modifier
            .background(
                if (isActive) DT.ACCENT_SOFT else DT.BG_ELEVATED,
                RoundedCornerShape(DT.RADIUS_LG)
            )
            .border(1.dp, if (isActive) DT.ACCENT else DT.BORDER, RoundedCornerShape(DT.RADIUS_LG))
            .clickable { onSelect(if (index == 0) "全部" else g.name) }
            .height(32.dp)
            .defaultMinSize(minWidth = 60.dp)
            .padding(horizontal = DT.SPACE_MD, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_XS)
    ) {
        Text(
            text = g.name,
            fontSize = DT.FONT_BODY_SM.sp,
            color = if (isActive) DT.TEXT_PRIMARY else DT.TEXT_TERTIARY,
            fontWeight = if (isActive) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = g.avail.toString(),
            fontSize = DT.FONT_XS.sp,
            color = if (isActive) DT.ACCENT else DT.TEXT_DISABLED
        )
    }
}

/**
 * An empty list shows only a "no matching channels" message and returns early, with no header and
 * no grid. Otherwise, the header shows the selected group and the count, followed by a fixed
 * three-column lazy grid.
 */
@Composable
private fun ChannelGrid(
    selected: String,
    channels: List<IptvChannelItem>,
    onClick: (IptvChannelItem) -> Unit,
    modifier: Modifier = Modifier
) {
    if (channels.isEmpty()) {
        Column(modifier = modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                I18n.t("没有匹配的频道"),
                fontSize = DT.FONT_BODY_LG.sp,
                color = DT.TEXT_TERTIARY,
                modifier = Modifier.padding(top = 40.dp)
            )
        }
        return
    }

    Column(modifier = modifier) {
        // 分组标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DT.SPACE_BASE, end = DT.SPACE_BASE, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(selected, fontSize = DT.FONT_BODY.sp, color = DT.TEXT_TERTIARY)
            // The count is the size of the list passed in, that is, the filtered list. For
            // example, 42 matches under "全部" reads "全部 42".
            Text(" ${channels.size}", fontSize = DT.FONT_BODY_SM.sp, color = DT.TEXT_DISABLED)
            Spacer(Modifier.weight(1f))
        }

        // Grid content gets an 80dp bottom padding unless the width breakpoint reports a large
        // screen, in which case it gets none.
        val isLargeScreen = rememberWidthBreakpoint().isLarge
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = DT.SPACE_BASE,
                end = DT.SPACE_BASE,
                bottom = if (isLargeScreen) 0.dp else 80.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The key joins streamUrl, checkState and index. A change in checkState therefore
            // produces a new key, and the item is recreated instead of updated in place. The index
            // keeps keys unique when two channels share a URL and a state.
            items(channels.size, key = { i -> "${channels[i].streamUrl}_${channels[i].checkState}_$i" }) { i ->
                IptvChannelGridItem(channels, onClick, i)
            }
        }
    }
}

// ===== 频道卡片 =====
// aspect_ratio 1.6 固定宽高比，不跟随内容变化
@Composable
internal fun ChannelCard(item: IptvChannelItem, onClick: (IptvChannelItem) -> Unit) {
    // "pending" draws at 0.7 alpha, "ok" at full opacity, and every other value, including "fail",
    // at 0.45.
    val alpha = when (item.checkState) {
        "pending" -> 0.7f
        "ok" -> 1.0f
        else -> 0.45f  // fail
    }
    // alpha and clickable sit on the outer column, so the fade covers both the logo box and the
    // name, and a tap anywhere on the card hands the item back. The placeholder is the first two
    // characters of the name, upper-cased: "cctv1" becomes "CC".
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(alpha)
            .clickable { onClick(item) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ===== Logo 区域 =====
        // Logo 区域固定宽高比 1.6:1（接近 16:9）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(10.dp))
                .background(DT.BG_CARD),
            contentAlignment = Alignment.Center
        ) {
            // 频道名首字占位（底层，Logo 未加载或加载失败时显示）
            Text(
                text = item.name.take(2).uppercase(),
                fontSize = DT.FONT_TITLE.sp,
                fontWeight = FontWeight.Bold,
                color = DT.TEXT_DISABLED,
                textAlign = TextAlign.Center
            )
            // 有 Logo 时叠加图片（加载成功覆盖占位，失败保留占位）
            if (item.logo.isNotEmpty()) {
                // A request is made only for a non-empty logo string. ContentScale.Fit scales the
                // whole logo to fit inside the 1.6:1 box rather than cropping it.
                AsyncImage(
                    model = item.logo,
                    contentDescription = item.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(DT.RADIUS_SM))
                        .background(DT.BG_CARD),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // ===== 频道名称 =====
        Text(
            text = item.name,
            fontSize = DT.FONT_SM.sp,
            color = DT.TEXT_SECONDARY,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DT.SPACE_XS),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
