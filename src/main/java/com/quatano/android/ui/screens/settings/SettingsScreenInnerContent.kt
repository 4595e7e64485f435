/*
 * Lays out the settings screen body: a header row with a back control and title, then the settings
 * content for the current sub-page. On the "downloads" sub-page the header also shows the resolved
 * download directory, a clear button and a pick button. Navigation state lives in the shared
 * MutableState subPage: child content writes the chosen sub-page into it, and the back control
 * clears it before falling back to popping the NavController. Wide layouts split into a
 * fixed-width list column and a detail pane with its own title bar, while narrow layouts show a
 * single SubPageContent driven by subPage.value.
 */
package com.quatano.android.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quatano.android.ui.theme.DT

/** 设置页内容区：标题栏 + 下载等子界面 */
@Composable
internal fun SettingsScreenInnerContent(
    innerPadding: PaddingValues,
    isWideLayout: Boolean,
    embedded: Boolean,
    effectiveSubPage: String,
    title: String,
    downloadDirResolved: State<String>,
    subPage: MutableState<String>,
    downloadDir: State<String>,
    viewModel: SettingsViewModel,
    navController: NavController,
    pickDownloadDir: () -> Unit
) {
        // Padding is applied before the background, so BG_BASE fills only the area inside
        // innerPadding.
        Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(DT.BG_BASE)
    ) {
        // 非宽屏：标题栏独占一行，底部 1dp 分隔线；内嵌模式的一级页面不显示返回按钮
        if (!isWideLayout && (!embedded || effectiveSubPage.isNotEmpty())) {
            // Fixed-height header row that lays out the back control, the title and any downloads
            // controls from left to right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DT.HEIGHT_HEADER)
                    .padding(horizontal = DT.SPACE_SM, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                when {
                    // This branch only runs when isWideLayout is false, so the check reduces to
                    // embedded && subPage.value.isEmpty(). If effectiveSubPage is non-empty while
                    // subPage.value is empty, the header is shown without a back button.
                    embedded && (isWideLayout || subPage.value.isEmpty()) -> {
                        // 内嵌模式一级页面：不显示返回按钮
                    }
                    else -> {
                        // The interaction source is remembered so the same instance survives
                        // recomposition; the pressed state collected from it drives the scale
                        // below.
                        val interactionSource = remember { MutableInteractionSource() }
                        val isPressed by interactionSource.collectIsPressedAsState()
                        Box(
                            modifier = Modifier
                                .requiredSize(40.dp)
                                .graphicsLayer {
                                    // 按下时缩放
                                    scaleX = if (isPressed) DT.SCALE_PRESS_BUTTON else 1f
                                    // Scaling in a graphics layer does not change layout, so the
                                    // 40dp touch box keeps its size while the press shrinks it
                                    // visually.
                                    scaleY = if (isPressed) DT.SCALE_PRESS_BUTTON else 1f
                                }
                                .clickable(interactionSource = interactionSource, indication = null) {
                                    // The ripple is turned off, so the scale is the only press
                                    // feedback. Because isWideLayout is false in this header, the
                                    // test is effectively whether a sub-page is open. If one is
                                    // open, it is closed in place by clearing subPage; only at the
                                    // top level does the back control pop the navigation back
                                    // stack.
                                    if (!isWideLayout && subPage.value.isNotEmpty()) {
                                        subPage.value = ""
                                    } else {
                                        navController.popBackStack()
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // A null contentDescription gives the icon no spoken label.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                                modifier = Modifier.requiredSize(DT.ICON_MD),
                                tint = DT.TEXT_SECONDARY
                            )
                        }
                    }
                }
                // 标题占据剩余宽度
                if (title.isNotEmpty()) {
                    // Weight 1 takes the leftover row width. On the downloads page it shares that
                    // width equally with the directory text, which also has weight 1.
                    Text(
                        text = title,
                        fontSize = DT.FONT_TITLE_LG.sp,
                        fontWeight = FontWeight.Medium,
                        color = DT.TEXT_PRIMARY,
                        modifier = Modifier.weight(1f)
                    )
                }
                // 下载设置子页面：当前下载位置 + 清除 + 选择（解析为完整路径显示）
                if (effectiveSubPage == "downloads") {
                    Spacer(Modifier.width(DT.SPACE_SM))

                    // The header shows the resolved path, while the clear button's enabled state
                    // below is judged from the raw downloadDir value.
                    val dirResolved = downloadDirResolved.value
                    Text(
                        text = dirResolved,
                        fontSize = DT.FONT_SM.sp,
                        color = DT.TEXT_TERTIARY,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f)
                    )
                    // A blank stored directory counts as no custom choice. For example, with
                    // downloadDir "" the clear button is disabled even though dirResolved may
                    // still show a path.
                    val hasCustomDir = downloadDir.value.isNotBlank()
                    // Clearing stores an empty string, which hasCustomDir then treats as unset,
                    // disabling this button on the next composition.
                    TextButton(
                        onClick = { viewModel.setDownloadDir("") },
                        enabled = hasCustomDir,
                        contentPadding = PaddingValues(horizontal = DT.SPACE_SM, vertical = 0.dp)
                    ) {
                        Text("清除", fontSize = DT.FONT_SM.sp)
                    }
                    // Folder picking is handed to the caller's callback; this composable never
                    // writes the directory itself.
                    Button(
                        onClick = { pickDownloadDir() },
                        modifier = Modifier.height(DT.HEIGHT_BUTTON_SM),
                        contentPadding = PaddingValues(horizontal = DT.SPACE_MD, vertical = 0.dp)
                    ) {
                        Text("选择", fontSize = DT.FONT_SM.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // The 1dp divider belongs only to the narrow-layout header; the wide detail pane draws
            // its own divider.
            HorizontalDivider(
                Modifier,
                1.dp,
                color = DT.DIVIDER_SUBTLE
            )
        }

        // Wide layouts always show both panes side by side. Narrow layouts render a single
        // SubPageContent keyed on subPage.value and wired to the same callbacks as the wide panes.
        if (isWideLayout) {
            // 宽屏：左侧列表 + 右侧详情
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier.width(320.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The left column is always rendered as the top-level list (subPage "") and
                    // also receives effectiveSubPage. Choosing an entry writes it into subPage,
                    // and login and purchase open the "login" and "purchase" routes.
                    SubPageContent(
                        subPage = "",
                        isWideLayout = true,
                        viewModel = viewModel,
                        onSubPage = { subPage.value = it },
                        onNavigateToLogin = { navController.navigate("login") },
                        onNavigateToPurchase = { navController.navigate("purchase") },
                        effectiveSubPage = effectiveSubPage
                    )
                }
                // The detail pane takes all width left after the 320dp list column.
                Box(
                    modifier = Modifier.weight(1f).fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // 右侧详情标题栏
                        if (title.isNotEmpty()) {
                            // The detail title bar and its divider appear only when title is
                            // non-empty, so an empty title leaves the content flush at the top.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(DT.HEIGHT_HEADER)
                                    .padding(horizontal = DT.SPACE_BASE, vertical = 0.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = title,
                                    fontSize = DT.FONT_TITLE_LG.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = DT.TEXT_PRIMARY
                                )
                            }
                            HorizontalDivider(
                                Modifier,
                                1.dp,
                                color = DT.DIVIDER_SUBTLE
                            )
                        }
                        // The detail pane renders effectiveSubPage rather than subPage.value, so
                        // the two can differ when the caller derives effectiveSubPage differently.
                        SubPageContent(
                subPage = effectiveSubPage,
                isWideLayout = true,
                viewModel = viewModel,
                onSubPage = { subPage.value = it },
                onNavigateToLogin = { navController.navigate("login") },
                onNavigateToPurchase = { navController.navigate("purchase") }
                        )
                    }
                }
            }
        } else {
            // 窄屏：单栏或二级页
            SubPageContent(
                subPage = subPage.value,
                isWideLayout = false,
                viewModel = viewModel,
                onSubPage = { subPage.value = it },
                onNavigateToLogin = { navController.navigate("login") },
                onNavigateToPurchase = { navController.navigate("purchase") }
            )
        }
    }
}
