/*
 * Builds the app's root navigation shell, where a single NavController drives both a NavHost of
 * routes and the tab navigation. The width breakpoint picks the layout: large widths get a fixed
 * side rail and a 1 dp divider left of the content, while other widths let the content fill the
 * screen with a floating rounded bar drawn over its bottom edge. The home screen is composed
 * outside the NavHost and stays alive on every route, but it is only drawn and touchable while the
 * route is "home". Tab taps in both the bar and the rail pop to the graph's start destination with
 * state saving and restoring, so each tab keeps its own back stack.
 */
package com.quatano.android.ui

import android.util.Log
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.responsive.WidthBreakpoint
import com.quatano.android.ui.responsive.rememberWidthBreakpoint
import com.quatano.android.ui.responsive.visibleTabs
import com.quatano.android.ui.screens.home.HomeScreen
import com.quatano.android.ui.theme.DT

@Composable
fun AppRoot() {
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    // destination.route is the declared pattern with placeholders, not the filled-in path, so
    // every comparison below uses literal patterns such as "detail/{videoId}". It is null until
    // the back stack has an entry.
    val currentRoute = currentEntry?.destination?.route

    // 冒烟日志：版本标记与路由变化
    LaunchedEffect(Unit) { Log.i("playtest", "[UIVER] instantPop-0915A") }
    // Keyed on the route, so this effect relaunches and logs once per route change.
    LaunchedEffect(currentRoute) { Log.i("playtest", "[REVEAL] route=$currentRoute") }

    val breakpoint = rememberWidthBreakpoint()

    // Besides the bottom bar, this flag also gates the side rail on large screens, so routes such
    // as detail, player, person or login show no navigation at all. The IPTV channel pattern is
    // included even though it has no tab of its own.
    val showBottomBar = currentRoute in listOf(
        "home", "iptv", "iptv_channel/{sourceUrl}", "emby", "media_lib", "downloads", "settings",
    )

    // Each Triple holds the route, the label and the icon. Labels go through I18n.t except "IPTV",
    // which is literal, and the list is rebuilt on every recomposition.
    val bottomTabs = listOf(
        Triple("home", I18n.t("我的影视"), Icons.Filled.Home),
        Triple("emby", I18n.t("媒体服务"), Icons.Filled.Movie),
        Triple("media_lib", I18n.t("源管理"), Icons.Filled.Folder),
        Triple("iptv", "IPTV", Icons.Filled.LiveTv),
        Triple("downloads", I18n.t("我的下载"), Icons.Filled.Download),
        Triple("settings", I18n.t("设置"), Icons.Filled.Settings),
    )
    // This is null if no entry uses the "downloads" route, and it is handed to visibleTabs next to
    // the full list.
    val downloadTab = bottomTabs.firstOrNull { it.first == "downloads" }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DT.BG_BASE),
    ) {
        when {
            // 大屏：左侧导航栏 + 右侧内容
            breakpoint.isLarge -> {
                Row(modifier = Modifier.fillMaxSize()) {
                    if (showBottomBar) {
                        SideRail(
                            breakpoint = breakpoint,
                            currentRoute = currentRoute,
                            navController = navController,
                            bottomTabs = bottomTabs,
                            downloadTab = downloadTab,
                        )
                        Box(
                            Modifier.width(1.dp)
                                .fillMaxHeight()
                                .background(DT.DIVIDER_SUBTLE),
                        )
                    }
                    // weight(1f) gives the content all the width left after the 168 dp rail and
                    // the 1 dp divider, or the whole row when the rail is hidden.
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        AppContent(navController, currentRoute)
                    }
                }
            }

            // 小屏：内容 + 底部浮动导航条
            else -> {
                // Content and bar are siblings in the root Box, so the bar, which is declared
                // later, is drawn on top of the content.
                AppContent(navController, currentRoute)

                // 底栏透明度：tab 路由显示，进入 detail 时渐隐，其余路由直接隐藏
                var barAlpha by remember { mutableStateOf(1f) }
                // The alpha is snapped during composition: tab routes force 1, every non-tab route
                // except detail forces 0, and detail is left at its current value for the effect
                // below to fade out.
                if (showBottomBar) {
                    if (barAlpha != 1f) barAlpha = 1f
                } else if (currentRoute != "detail/{videoId}" && barAlpha != 0f) {
                    barAlpha = 0f
                }
                // The effect restarts whenever either key changes, which cancels a fade that is
                // still running. It only fades when it arrives on detail while the bar is still
                // partly visible.
                LaunchedEffect(showBottomBar, currentRoute) {
                    if (!showBottomBar && currentRoute == "detail/{videoId}" && barAlpha > 0f) {
                        // 按帧在 180ms 内淡出
                        val t0 = withFrameNanos { it }
                        while (true) {
                            val t = withFrameNanos { it }
                            // Elapsed nanoseconds are divided by 180 ms. For example, 90,000,000
                            // ns gives a progress of 0.5 and an alpha of 0.5. The clamp makes the
                            // last step land exactly on 1, so the loop exits with the alpha pinned
                            // to 0.
                            val progress = ((t - t0) / 180_000_000f).coerceAtMost(1f)
                            barAlpha = 1f - progress
                            if (progress >= 1f) { barAlpha = 0f; break }
                        }
                    }
                }

                // The container is pinned to the bottom centre and lifted above the navigation-bar
                // insets, with extra bottom spacing after that inset.
                val containerModifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = DT.SPACE_LG)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = DT.SPACE_BASE)
                Box(modifier = containerModifier, contentAlignment = Alignment.Center) {
                    // Below this threshold the bar leaves composition entirely, so a bar that is
                    // fading or hidden cannot receive taps.
                    val barIsVisible = barAlpha > 0.005f
                    if (barIsVisible) {
                        // A remembered one-element array can be changed inside the draw lambda
                        // without triggering recomposition, so only the bar's first draw is
                        // logged. Because it is remembered inside the if, it resets each time the
                        // bar leaves and re-enters composition, and the next appearance logs
                        // again.
                        val barDrawLogged = remember { booleanArrayOf(false) }
                        val tabs = visibleTabs(breakpoint, bottomTabs, downloadTab)
                        val barShape = RoundedCornerShape(28.dp)
                        // The graphicsLayer alpha comes first, so it fades everything after it,
                        // including the shadow and background. The clip is applied after the
                        // shadow, so the shadow is not cut off by the rounded shape.
                        val barModifier = (if (breakpoint.isLarge) Modifier.width(400.dp) else Modifier.fillMaxWidth())
                            .graphicsLayer { alpha = barAlpha }
                            .height(56.dp)
                            .shadow(
                                elevation = DT.ELEVATION_2_BLUR.dp,
                                shape = barShape,
                                ambientColor = DT.ELEVATION_2,
                                spotColor = DT.ELEVATION_3,
                            )
                            .clip(barShape)
                            .background(DT.BG_BLUR.copy(alpha = 0.9f))
                            .drawBehind { if (!barDrawLogged[0]) { barDrawLogged[0] = true; Log.i("playtest", "[REVEAL] bar draw") } }
                        Row(
                            modifier = barModifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            for ((route, title, icon) in tabs) {
                                // Tab routes have no arguments, so exact equality works here. On
                                // "iptv_channel/{sourceUrl}" the bar shows but no tab is
                                // highlighted.
                                val selected = currentRoute == route
                                val color = if (selected) DT.ACCENT else DT.TEXT_DISABLED
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clickable {
                                            // Tapping the tab that is already current does
                                            // nothing, which avoids a pointless pop and restore of
                                            // its own stack.
                                            if (currentRoute != route) {
                                                navController.navigate(route) {
                                                    // saveState stores the back stack of the tab being
                                                    // left, restoreState brings back the saved stack of
                                                    // the target tab, and launchSingleTop prevents a
                                                    // second copy of the destination from being pushed.
                                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                    launchSingleTop = true
                                                    restoreState = true
                                                }
                                            }
                                        },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    // The positional arguments are the icon, the title as content
                                    // description, the modifier and the tint.
                                    Icon(icon, title, Modifier.size(22.dp), color)
                                    Spacer(Modifier.height(2.dp))
                                    Text(title, color = color, fontSize = 10.sp, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 首页内容渲染在 NavHost 外层：仅在 home 路由时绘制，其他路由下拦截落到首页上的触摸。 */
@Composable
private fun AppContent(navController: NavHostController, currentRoute: String?) {
    // Only the exact "home" pattern counts, so any other route, including a null route, disables
    // drawing and input for the home content.
    val isHome = currentRoute == "home"
    val homeDrawLogged = remember { booleanArrayOf(false) }
    // drawWithContent skips drawContent when the route is not home. HomeScreen therefore stays
    // composed and keeps its state but paints nothing. The flag is cleared on leaving home, so
    // every return to home logs one draw again.
    val contentModifier = Modifier
        .fillMaxSize()
        .drawWithContent {
            if (isHome) {
                if (!homeDrawLogged[0]) {
                    homeDrawLogged[0] = true
                    Log.i("playtest", "[REVEAL] home draw")
                }
                drawContent()
            } else if (homeDrawLogged[0]) {
                homeDrawLogged[0] = false
                Log.i("playtest", "[REVEAL] home skip")
            }
        }
    Box(
        modifier = contentModifier.then(
            if (isHome) {
                Modifier
            } else {
                // This modifier is only attached off-home. On the Initial pass it sees events
                // before HomeScreen's children, and it consumes every change of each gesture until
                // all pointers are up, so touches that fall through the NavHost onto the hidden
                // home content go nowhere.
                Modifier.pointerInput(Unit) {
                    awaitEachGesture {
                        do {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                }
            }
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // HomeScreen gets the same controller as the NavHost, so its navigation pushes onto the
        // shared back stack.
        HomeScreen(navController)
    }

    // The NavHost is declared after the home Box at the same level, so destinations paint over the
    // home content. All transitions are None, so route switches happen instantly.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier.fillMaxSize(),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        // This destination stays empty, so on home the NavHost draws nothing over the HomeScreen
        // rendered beneath it.
        composable("home") {
            // 首页内容已在 NavHost 外层渲染
        }
        composable("iptv") {
            // Each destination factory takes the controller, and its result is invoked with this
            // composable's scope and the back stack entry.
            IptvSourceDestination(navController)(this, it)
        }
        composable("emby") {
            EmbyGridDestination(navController)(this, it)
        }
        composable("media_lib") {
            MediaLibDestination(navController)(this, it)
        }
        composable("settings") {
            SettingsDestination(navController)(this, it)
        }
        composable("downloads") {
            downloadsDestination(navController)(this, it)
        }
        // The source URL travels as a path segment typed as a string. This pattern also appears in
        // the showBottomBar list.
        composable(
            route = "iptv_channel/{sourceUrl}",
            arguments = listOf(navArgument("sourceUrl") { type = NavType.StringType }),
        ) {
            iptvChannelDestination(navController)(this, it)
        }
        // personName is a required path argument. personId is an optional query argument that
        // defaults to an empty string when omitted.
        composable(
            route = "person/{personName}?personId={personId}",
            arguments = listOf(
                navArgument("personName") { type = NavType.StringType },
                navArgument("personId") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            PersonDetailDestination(navController)(this, it)
        }
        // sourceId is required, and the name query argument defaults to an empty string.
        composable(
            route = "video_list/{sourceId}?name={name}",
            arguments = listOf(
                navArgument("sourceId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            VideoListDestination(navController)(this, it)
        }
        // This exact pattern is what the small-screen bar checks to fade out instead of vanishing.
        composable(
            route = "detail/{videoId}",
            arguments = listOf(navArgument("videoId") { type = NavType.StringType }),
        ) {
            VideoDetailDestination(navController)(this, it)
        }
        // Player is not a tab route, so the small-screen bar drops straight to alpha 0 here
        // without a fade.
        composable(
            route = "player/{videoId}",
            arguments = listOf(navArgument("videoId") { type = NavType.StringType }),
        ) {
            PlayerDestination(navController)(this, it)
        }
        // This route takes no arguments, so any data it needs must reach it some other way than
        // the route string.
        composable("video_track_detail") {
            VideoTrackDetailDestination(navController)(this, it)
        }
            composable("login") {
            LoginDestination(navController)(this, it)
        }
            composable("purchase") {
            PurchaseDestination(navController)(this, it)

        }
    }
}

/**
 * Draws the large-screen navigation as a 168 dp column, with one 56 dp row per visible tab. It
 * uses the same navigate-with-save-and-restore logic as the bottom bar, so switching layouts does
 * not change tab behaviour.
 */
@Composable
private fun SideRail(
    breakpoint: com.quatano.android.ui.responsive.WidthBreakpoint,
    currentRoute: String?,
    navController: androidx.navigation.NavHostController,
    bottomTabs: List<Triple<String, String, ImageVector>>,
    downloadTab: Triple<String, String, ImageVector>?,
) {
    val tabs = visibleTabs(breakpoint, bottomTabs, downloadTab)
    val railWidth = 168.dp
    val itemRadius = 12.dp
    Column(
        modifier = Modifier
            .width(railWidth)
            .fillMaxHeight()
            .background(DT.BG_BASE)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top gap equals the item corner radius, so the first row's spacing matches its side
        // margins.
        Spacer(Modifier.height(itemRadius))
        for ((route, title, icon) in tabs) {
            val selected = currentRoute == route
            val indicatorColor = if (selected) DT.ACCENT else Color.Transparent
            val iconColor = if (selected) DT.ACCENT else DT.TEXT_SECONDARY
            val itemHeight = 56.dp
            val iconSize = 24.dp
            // The modifier order matters here. The outer padding sets margins, then clip and
            // background give the selected pill its shape, and clickable comes after the clip so
            // the ripple stays inside the rounded shape. The inner 16 dp padding only spaces the
            // row's contents.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = itemRadius)
                    .height(itemHeight)
                    .clip(RoundedCornerShape(itemRadius))
                    .background(if (selected) DT.ACCENT_SOFT else Color.Transparent)
                    .clickable {
                        // The guard and options mirror the bottom bar: the current tab ignores
                        // taps, and the other tabs swap saved back stacks rooted at the start
                        // destination.
                        if (currentRoute != route) {
                            navController.navigate(route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 选中指示条
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(32.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(indicatorColor),
                )
                // The 3 dp indicator stays in the layout even when transparent, so icons and
                // labels line up whether a row is selected or not.
                Spacer(Modifier.width(13.dp))
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(iconSize),
                    tint = iconColor,
                )
                // Label and icon share one colour, and only the weight changes between Medium for
                // the selected row and Normal for the others.
                Spacer(Modifier.width(10.dp))
                Text(
                    text = title,
                    color = iconColor,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}
