/*
 * Shows the IPTV source list held by the view model and lets the user add an M3U URL. Each change
 * to `sources` recomposes the screen: the header shows the count, and the body shows either an
 * empty-state hint or one lazy-list row per source. The + button sets `showAdd`, which puts
 * `AddSourceDialog` into composition. That dialog hands the typed text to `viewModel.addUrl`,
 * whose Boolean result picks the toast. `urlShortName` reduces a URL to the part between the
 * scheme and the first slash.
 */
package com.quatano.android.ui.screens.iptv

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.responsive.rememberWidthBreakpoint
import com.quatano.android.ui.theme.DT

// IptvSourceScreen - IPTV 资源源管理

// IPTV 资源源管理页面
@Composable
fun IptvSourceScreen(
    navController: NavController,
    viewModel: IptvSourceViewModel = viewModel(),
) {
    // `collectAsState` recomposes the screen whenever the view model publishes a new source list,
    // so the header count and the list body always read the same snapshot.
    val sources by viewModel.sources.collectAsState()
    val context = LocalContext.current
    // `remember` keeps this flag across recompositions only, so a configuration change that
    // recreates the composition closes the dialog.
    var showAdd by remember { mutableStateOf(false) }
    var newUrl by remember { mutableStateOf("") }

    Scaffold { innerPad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPad).background(DT.BG_BASE),
        ) {
            // 顶部栏：添加按钮 + 源数量
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_SM),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { newUrl = ""; showAdd = true }) { Icon(Icons.Default.Add, null) }
                // The weighted spacer takes all free width, pushing the count text to the row's
                // end.
                Spacer(Modifier.weight(1f))
                Text(
                    "${sources.size} ${I18n.t("个源")}",
                    fontSize = DT.FONT_BODY_SM.sp,
                    color = DT.TEXT_TERTIARY,
                    modifier = Modifier.padding(end = DT.SPACE_BASE),
                )
            }

            if (sources.isEmpty()) {
                // 空状态提示
                Column(modifier = Modifier.fillMaxSize()) {
                    // The 0.3 and 0.7 weights split the leftover height, so the hint sits about
                    // 30% of the way down rather than centred.
                    Spacer(Modifier.fillMaxWidth().weight(0.3f))
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(I18n.t("暂无 IPTV 源"), fontSize = DT.FONT_BODY_LG.sp, color = DT.TEXT_TERTIARY)
                        Text(I18n.t("点击右上角 + 添加 M3U 订阅地址"), fontSize = DT.FONT_BODY_SM.sp, color = DT.TEXT_DISABLED, modifier = Modifier.padding(top = DT.SPACE_SM))
                    }
                    Spacer(Modifier.fillMaxWidth().weight(0.7f))
                }
            } else {
                // The bottom padding is the navigation-bar inset plus 80dp on non-large widths, or
                // plus 0dp on large ones. For example, a 48dp inset gives 128dp on a phone,
                // keeping the last row clear of that space.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(top = 8.dp, bottom = (if (rememberWidthBreakpoint().isLarge) 0.dp else 80.dp) + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
                    verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
                    contentPadding = PaddingValues(horizontal = DT.SPACE_BASE),
                ) {
                    items(sources, key = { s ->
                        "${s.m3uUrls.firstOrNull() ?: ""}_${s.channelCount}_${s.m3uUrls.hashCode()}"
                    }) { source ->
                        IptvSourceItemContent(sources, navController, viewModel, context)(this, sources.indexOf(source))
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold, and both callbacks clear `showAdd`, which
    // removes it from composition.
    if (showAdd) {
        // The dialog closes whatever `addUrl` returns; only the toast text differs between the
        // accepted and rejected cases.
        AddSourceDialog(
            onDismiss = { showAdd = false },
            onConfirm = { url ->
                val added = viewModel.addUrl(url)
                showAdd = false
                Toast.makeText(context, I18n.t(if (added) "已添加源" else "URL 格式不正确"), Toast.LENGTH_SHORT).show()
            }
        )
    }
}

// ---- 添加 IPTV 源对话框 ----

@Composable
private fun AddSourceDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // This text state lives inside the dialog, so it starts empty each time the dialog re-enters
    // composition after `showAdd` turns true.
    var text by remember { mutableStateOf("") }
    val isValidUrl = text.isNotBlank() && (text.startsWith("http://") || text.startsWith("https://"))

    Dialog(onDismissRequest = onDismiss) {
        // The full-size scrim is clickable and calls `onDismiss`, so a tap anywhere outside the
        // card closes the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DT.BG_SCRIM)
                .clickable { onDismiss() },
            contentAlignment = Alignment.TopStart,
        ) {
            // 顶部占位让对话框偏上
            Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The 0.25 top weight against 0.75 below places the card in the upper part of the
                // screen.
                Spacer(Modifier.fillMaxWidth().weight(0.25f))

                // The empty `clickable` consumes taps on the card, so they never reach the scrim's
                // dismiss handler.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .background(DT.BG_ELEVATED, RoundedCornerShape(DT.RADIUS_LG))
                        .clickable { }
                        .padding(DT.SPACE_LG),
                ) {
                    Text(
                        I18n.t("添加 IPTV 源"),
                        fontSize = DT.FONT_TITLE.sp,
                        fontWeight = FontWeight.Bold,
                        color = DT.TEXT_PRIMARY,
                        modifier = Modifier.padding(bottom = DT.SPACE_MD),
                    )

                    TextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(DT.RADIUS_SM)),
                        textStyle = TextStyle(color = DT.TEXT_PRIMARY, fontSize = DT.FONT_BODY.sp),
                        placeholder = { Text(I18n.t("https://example.com/playlist.m3u")) },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = DT.TEXT_PRIMARY, unfocusedTextColor = DT.TEXT_PRIMARY,
                            focusedContainerColor = DT.BG_INPUT, unfocusedContainerColor = DT.BG_INPUT,
                            disabledContainerColor = DT.BG_INPUT,
                            cursorColor = DT.ACCENT,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                            focusedPlaceholderColor = DT.TEXT_TERTIARY, unfocusedPlaceholderColor = DT.TEXT_TERTIARY,
                        ),
                    )

                    // The hint appears only for non-blank text that fails the prefix test; an
                    // empty or whitespace-only field shows nothing.
                    if (!isValidUrl && text.isNotBlank()) {
                        Text(
                            I18n.t("仅支持 http:// 或 https:// 开头的 URL"),
                            fontSize = DT.FONT_XS.sp,
                            color = DT.ERROR,
                            modifier = Modifier.padding(top = DT.SPACE_XS),
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = DT.SPACE_LG),
                        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp)
                                .background(DT.BG_ELEVATED, RoundedCornerShape(DT.RADIUS_SM))
                                .clickable { onDismiss() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(I18n.t("取消"), fontSize = DT.FONT_BODY.sp, color = DT.TEXT_TERTIARY)
                        }

                        // Tapping Add forwards the raw text. Acceptance is decided by the caller
                        // through `addUrl`, not by this dialog.
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp)
                                .background(DT.ACCENT, RoundedCornerShape(DT.RADIUS_SM))
                                .clickable { onConfirm(text) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(I18n.t("添加"), fontSize = DT.FONT_BODY.sp, color = Color.White)
                        }
                    }
                }

                Spacer(Modifier.fillMaxWidth().weight(0.75f))
            }
        }
    }
}

internal fun urlShortName(url: String): String {
    var cleaned = url
    val i = cleaned.indexOf("://")
    // `i > 0` skips the cut when "://" is absent (-1) or at position 0, so such input keeps its
    // full text.
    if (i > 0) cleaned = cleaned.substring(i + 3)
    val j = cleaned.indexOf('/')
    // `j > 0` leaves a string that starts with a slash unchanged; "/path" is returned as "/path".
    if (j > 0) cleaned = cleaned.substring(0, j)
    return cleaned
}
