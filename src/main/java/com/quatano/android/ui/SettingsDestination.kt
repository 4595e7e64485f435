/*
 * Adapts SettingsScreen to a destination object that composes it whenever the navigation host
 * invokes it.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.settings.SettingsScreen

class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The second argument is always true for this destination.
        SettingsScreen(navController, true)
    }
}
