/*
 * Composes VideoDetailScreen for a back-stack entry after turning its videoId string argument into
 * a Long.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.detail.VideoDetailScreen

class VideoDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // "42" becomes 42L, while a missing or unparsable value falls back to 0L.
        val videoId = entry.arguments?.getString("videoId")?.toLongOrNull() ?: 0L
        VideoDetailScreen(navController, videoId)
    }
}
