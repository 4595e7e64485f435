/*
 * Suspending helper that passes the screen-mirror flag straight to AppPreferences.
 */
package com.quatano.android.ui.screens.detail

import com.quatano.android.data.prefs.AppPreferences

suspend fun setScreenMirror(prefs: AppPreferences, enabled: Boolean) = prefs.setScreenMirror(enabled)
