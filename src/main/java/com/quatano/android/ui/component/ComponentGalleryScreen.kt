/*
 * Renders a scrollable page of fixed width that shows each atomic UI component in several states
 * (enabled, disabled, selected, unselected) so they can be checked by eye against the DT design
 * tokens. ComponentGalleryScreen holds three pieces of local state that the interactive demos read
 * and write, so the chip, segmented control and search field react to input, while every other
 * demo gets a no-op callback. Each group is wrapped in GallerySection, which puts a small bold
 * caption above its content. The badge, progress, list-row and empty-state demos are built inline
 * from plain layout primitives.
 */
package com.quatano.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.ui.theme.DT

// 组件画廊页专属的固定画布宽度，用于控制画廊列宽。
private val CANVAS_WIDTH = 640.dp

/**
 * 组件画廊：原子组件的状态枚举，作为设计系统落地的视觉核对页。
 */
@Composable
fun ComponentGalleryScreen(modifier: Modifier = Modifier) {
    // Backs the search field, and the trailing clear icon resets it to empty. Because this uses
    // remember and not rememberSaveable, this state and the two below survive recomposition but
    // are lost when the activity is recreated.
    var query by remember { mutableStateOf("") }
    // Only the first chip reads this flag. It starts as true so that the selected look is visible
    // first.
    var chip1 by remember { mutableStateOf(true) }
    // Holds the id of the chosen segment and must match one of the SegmentItem ids listed below
    // ("A" or "B").
    var seg by remember { mutableStateOf("A") }

    // Modifier order matters here. width(CANVAS_WIDTH) fixes the width before fillMaxSize, so only
    // the height fills. The background comes before verticalScroll, so it covers the viewport and
    // stays still. The padding comes after the scroll, so it sits inside the scrolling content and
    // moves with it.
    Column(
        modifier = modifier
            .width(CANVAS_WIDTH)
            .fillMaxSize()
            .background(DT.BG_BASE)
            .verticalScroll(rememberScrollState())
            .padding(DT.SPACE_BASE),
        verticalArrangement = Arrangement.spacedBy(DT.SPACE_LG),
    ) {
        // ---- Button ----
        GallerySection("1-3 · Button") {
            // Only the primary button fills the section width, and the others wrap their label.
            // The empty lambdas make every click a no-op.
            UiButton("主按钮 44h", {}, modifier = Modifier.fillMaxWidth())
            UiButton("次按钮 44h", {}, kind = BtnKind.Secondary)
            UiButton("危险按钮", {}, kind = BtnKind.Danger)
            UiButton("禁用", {}, enabled = false)
        }

        // ---- IconButton ----
        GallerySection("4 · IconButton") {
            Row(horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD)) {
                UiIconButton(Icons.Filled.Settings, "设置", {})
                UiIconButton(Icons.Filled.Search, "搜索", {})
                UiIconButton(Icons.Filled.Clear, "清除", {}, enabled = false)
            }
        }

        // ---- Chip × 3（选中 / 未选中 / 禁用）----
        GallerySection("5 · Chip") {
            Row(horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
                // Tapping flips chip1, so this chip toggles between selected and unselected. The
                // other two chips stay fixed, because their selection is a constant and their
                // clicks do nothing.
                UiChip("已选", selected = chip1, onClick = { chip1 = !chip1 })
                UiChip("未选", selected = false, onClick = {})
                UiChip("禁用", selected = false, onClick = {}, enabled = false)
            }
        }

        // ---- SegmentedControl（2 段）----
        GallerySection("6 · SegmentedControl") {
            // The selection is driven entirely by seg. onSelect receives the tapped SegmentItem
            // and stores its id, which recomposes the control with the new segment highlighted.
            UiSegmentedControl(
                items = listOf(
                    SegmentItem("A", "网格", Icons.Filled.GridView),
                    SegmentItem("B", "列表", Icons.Filled.ViewList),
                ),
                selectedId = seg,
                onSelect = { seg = it.id },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // ---- SearchField ----
        GallerySection("7 · SearchField") {
            UiSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "搜索影片",
                leadingIcon = Icons.Filled.Search,
                trailingIcon = Icons.Filled.Clear,
                onTrailingClick = { query = "" },
            )
        }

        // ---- ListRow ----
        GallerySection("9 · ListRow") {
            // This demo draws its own divider under the row.
            ListRowDemo("列表行标题")
        }

        // ---- Badge + ProgressBar ----
        GallerySection("10 · Badge / 11 · ProgressBar") {
            Row(horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
                // Both badges share the DT.PROGRESS fill and differ only in their text.
                BadgeDemo("4K", DT.PROGRESS)
                BadgeDemo("FPS", DT.PROGRESS)
            }
            ProgressDemo()
        }

        // ---- EmptyState + Loading ----
        GallerySection("12 · EmptyState / Loading") {
            EmptyStateDemo()
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiSpinner()
                Spacer(Modifier.width(DT.SPACE_SM))
                Text("加载中…", color = DT.TEXT_SECONDARY, fontSize = DT.FONT_SM.sp)
            }
        }

        // ---- Divider ----
        GallerySection("共用 · Divider") {
            UiDivider()
        }
    }
}

/**
 * Stacks a tertiary-coloured caption above the given content, spaced by SPACE_SM. Because the
 * content runs inside this Column, a section with several children (such as the Badge/ProgressBar
 * group) lays them out vertically.
 */
@Composable
private fun GallerySection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM)) {
        Text(
            text = title,
            color = DT.TEXT_TERTIARY,
            fontSize = DT.FONT_XS.sp,
            fontWeight = FontWeight.Bold,
        )
        content()
    }
}

// ---- 画廊内联示例 ----

@Composable
internal fun ListRowDemo(title: String) {
    // 画廊用最小骨架演示列表行布局，行下方接一条分隔线
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(DT.HEIGHT_ROW)
            .clip(RoundedCornerShape(DT.RADIUS_MD))
            .background(DT.BG_CARD)
            .padding(horizontal = DT.SPACE_BASE),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
    ) {
        Icon(Icons.Filled.Settings, null, Modifier.size(DT.ICON_MD), DT.TEXT_SECONDARY)
        // weight(1f) gives the text column all the width left after the icon and chevron, which
        // pushes the chevron to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = DT.TEXT_PRIMARY, fontSize = DT.FONT_BODY.sp)
            Text("副标题", color = DT.TEXT_TERTIARY, fontSize = DT.FONT_SM.sp)
        }
        Text("›", color = DT.TEXT_SECONDARY, fontSize = DT.FONT_TITLE.sp)
    }
    // The divider is emitted after the Row, not inside it, so it becomes a sibling in the caller's
    // layout. In GallerySection's Column it therefore lands below the row.
    UiDivider()
}

@Composable
private fun BadgeDemo(text: String, color: Color) {
    // The height is fixed at 18.dp. The width wraps the text plus SPACE_XS of padding on each
    // side.
    Box(
        modifier = Modifier
            .height(18.dp)
            .clip(RoundedCornerShape(DT.RADIUS_XS))
            .background(color)
            .padding(horizontal = DT.SPACE_XS),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = DT.FONT_XS.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ProgressDemo() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
    ) {
        // The track takes the width left over after the label. The clip rounds the track, and it
        // also clips the inner fill, so the fill's start is rounded while its end is square. For
        // example, a 500dp track gives a fill of 0.4 × 500 = 200dp.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(3.dp)
                .clip(RoundedCornerShape(DT.RADIUS_PILL))
                .background(DT.PROGRESS_BUFFER),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.4f)
                    .height(3.dp)
                    .background(DT.PROGRESS),
            )
        }
        // This label is hard-coded to match the 0.4f fraction above and is not derived from it, so
        // the two must be changed together.
        Text("40%", color = DT.TEXT_TERTIARY, fontSize = DT.FONT_XS.sp)
    }
}

@Composable
private fun EmptyStateDemo() {
    // The vertical SPACE_LG padding keeps the empty state visually apart from the spinner row
    // below it. The icon and both lines of text are centred horizontally.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = DT.SPACE_LG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(DT.ICON_XL), DT.TEXT_DISABLED)
        Text("尚未扫描到视频", color = DT.TEXT_PRIMARY, fontSize = DT.FONT_TITLE.sp, fontWeight = FontWeight.Medium)
        Text("点击下方按钮开始扫描", color = DT.TEXT_SECONDARY, fontSize = DT.FONT_BODY_SM.sp)
    }
}
