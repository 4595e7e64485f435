package com.quatano.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

// Destination that renders nothing
internal val emptyDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ -> }
