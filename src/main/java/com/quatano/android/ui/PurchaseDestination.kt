/*
 * Adapts PurchaseScreen to a destination object; invoke composes it with the controller supplied
 * at construction.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.ui.screens.purchase.PurchaseScreen

class PurchaseDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No arguments are taken from the back-stack entry.
        PurchaseScreen(navController)
    }
}
