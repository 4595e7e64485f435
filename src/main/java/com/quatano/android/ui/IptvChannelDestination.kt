/*
 * Builds the content lambda that passes the back-stack entry's sourceUrl argument, unchanged, to
 * the IPTV channel screen.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatano.android.ui.screens.iptv.IptvChannelScreen

internal fun iptvChannelDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    var encoded = backStackEntry.arguments?.getString("sourceUrl") ?: ""
    IptvChannelScreen(navController, encoded)
}
