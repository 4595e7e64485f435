package com.quatano.android.ui.responsive

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quatano.android.ui.theme.DT

/**
 * 窗口宽度断点。
 *
 * Android 底层使用 Compose `Configuration.screenWidthDp`；平板/横屏自动落到更大的断点。
 * 阈值与其余设计值由 [DT] 提供。
 */
enum class WidthBreakpoint {
    SM,
    MD,
    LG,
    XL;

    /** 是否为大屏档位（LG / XL） */
    val isLarge: Boolean get() = this == LG || this == XL

    /** 当前档位对应的网格列数 */
    val gridColumns: Int
        get() = when (this) {
            SM -> DT.GRID_COLUMNS_SM
            MD -> DT.GRID_COLUMNS_MD
            LG -> DT.GRID_COLUMNS_LG
            XL -> DT.GRID_COLUMNS_XL
        }

    /** 当前档位下主导航 Tab 的展示数量 */
    val navTabCount: Int
        get() = if (isLarge) DT.NAV_TABS_LG else DT.NAV_TABS_SM

    /** 网格列间距 */
    val gridGapH: Int
        get() = if (isLarge) DT.GRID_GAP_LG else DT.GRID_GAP_SM

    /** 网格行间距 */
    val gridGapV: Int
        get() = if (isLarge) DT.GRID_ROWS_GAP_LG else DT.GRID_ROWS_GAP_SM

    /** 网格页左右内边距 */
    val pagePadH: Dp
        get() = when (this) {
            SM, MD -> DT.GRID_PAGE_PAD_SM.dp
            LG     -> DT.GRID_PAGE_PAD_LG.dp
            XL     -> DT.GRID_PAGE_PAD_XL.dp
        }

    /**
     * 仅 XL 档有值：网格内容区最大宽度。
     * 其它档位为 null，表示内容区占满可用宽度。
     */
    val contentMaxWidth: Dp?
        get() = if (this == XL) DT.GRID_CONTENT_MAX_WIDTH.dp else null

    companion object {
        /**
         * 由当前窗口宽度（dp）得出断点。
         *
         * **边界规则**：阈值处归更宽档位（≥ 是更宽）。
         */
        fun fromWidth(widthDp: Int): WidthBreakpoint = when {
            // Checks run narrowest first and assume BP_MD < BP_LG < BP_XL; a width exactly at a
            // threshold gets the wider tier.
            widthDp < DT.BP_MD -> SM
            widthDp < DT.BP_LG -> MD
            widthDp < DT.BP_XL -> LG
            else               -> XL
        }
    }
}

/**
 * 在 Composable 中取当前断点。优先使用调用方注入的预览/测试断点。
 */
@Composable
fun rememberWidthBreakpoint(breakpoint: WidthBreakpoint? = null): WidthBreakpoint {
    // Without an injected value, the width comes from the configuration, not from the caller's own
    // layout width.
    return breakpoint ?: WidthBreakpoint.fromWidth(LocalConfiguration.current.screenWidthDp)
}

/**
 * 当前断点下应显示的主导航 Tab 列表。
 *
 * 行为：
 * - **大屏（LG/XL）**：完整列表；
 * - **小屏（SM/MD）**：若 [largeOnly] 在列表中，则去掉它；
 *   否则截断到 [WidthBreakpoint.navTabCount]。
 *
 * @param bp 当前断点
 * @param total 完整 Tab 列表
 * @param largeOnly 仅在大屏显示的项
 */
fun <T> visibleTabs(
    bp: WidthBreakpoint,
    total: List<T>,
    largeOnly: T? = null,
): List<T> {
    // Large tiers ignore both largeOnly and navTabCount.
    if (bp.isLarge) return total
    // If largeOnly is present, every equal item is removed and no truncation happens, so the
    // result can exceed navTabCount.
    if (largeOnly != null && total.contains(largeOnly)) {
        return total.filterNot { it == largeOnly }
    }
    return total.take(bp.navTabCount)
}

/**
 * 当前断点下应使用的网格列数。
 *
 * XL 档：取 `gridColumns` 与 `widthDp / 200` 的较大者，列数随可用宽度继续增长。
 *
 * @param bp 当前断点
 * @param widthDp 可用宽度 dp
 */
fun calculateColumns(bp: WidthBreakpoint, widthDp: Int): Int = when (bp) {
    WidthBreakpoint.XL -> {
        // Integer division floors the width, so 1850 dp gives 9 columns; gridColumns wins when it
        // is larger.
        maxOf(bp.gridColumns, widthDp / 200)
    }
    else -> bp.gridColumns
}
