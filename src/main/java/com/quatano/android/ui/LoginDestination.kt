/*
 * Adapts LoginScreen to a destination object that the navigation host calls through invoke.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.auth.LoginScreen

class LoginDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Renders the screen with only the controller passed to the constructor.
        LoginScreen(navController)
    }
}
