/*
 * Adapts IptvSourceScreen to a destination object; invoke hands it the controller given at
 * construction.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.iptv.IptvSourceScreen

class IptvSourceDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No route arguments are read from the back-stack entry.
        IptvSourceScreen(navController)
    }
}
