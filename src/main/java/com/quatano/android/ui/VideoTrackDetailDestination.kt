/*
 * Adapts VideoTrackDetailScreen to a destination object whose invoke takes the animation scope and
 * back-stack entry.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.player.VideoTrackDetailScreen

class VideoTrackDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the stored controller reaches the screen; no arguments are read.
        VideoTrackDetailScreen(navController)
    }
}
