/*
 * Composes PersonDetailScreen for a back-stack entry, reading the person's name and id from its
 * string arguments.
 */
package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.screens.detail.PersonDetailScreen

class PersonDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or key yields the translated placeholder from I18n.t instead of null.
        val personName = entry.arguments?.getString("personName") ?: I18n.t("未知")
        // Same null handling, but the fallback is an empty string.
        val personId = entry.arguments?.getString("personId") ?: ""
        PersonDetailScreen(navController, personName, personId)
    }
}
