/*
 * Composes VideoListScreen for a back-stack entry, passing its name and sourceId string arguments
 * through unchanged.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.list.VideoListScreen

class VideoListDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument, or no bundle at all, becomes an empty string, so the screen never
        // gets null.
        val name = entry.arguments?.getString("name") ?: ""
        val sourceId = entry.arguments?.getString("sourceId") ?: ""
        VideoListScreen(navController, name, sourceId)
    }
}
