/*
 * Builds the content lambda a navigation host runs to show the downloads screen.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatano.android.ui.screens.settings.DownloadsScreen

/**
 * The back-stack entry is ignored, and the screen only receives the controller.
 */
internal fun downloadsDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    DownloadsScreen(navController)
}
