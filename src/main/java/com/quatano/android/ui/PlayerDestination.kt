/*
 * Composes PlayerScreen for a back-stack entry, parsing its videoId string argument into a Long.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.player.PlayerScreen

class PlayerDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Absent or non-numeric text, such as "12a", makes toLongOrNull return null, so 0L is
        // passed.
        val videoId = entry.arguments?.getString("videoId")?.toLongOrNull() ?: 0L
        PlayerScreen(navController, videoId)
    }
}
