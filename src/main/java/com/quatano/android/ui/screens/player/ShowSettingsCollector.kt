package com.quatano.android.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Closes the settings panel when the collected flow emits true. */
internal class ShowSettingsCollector(private val showSettings: MutableState<Boolean>) :
    FlowCollector<Boolean> { override suspend fun emit(value: Boolean) { if (value) { showSettings.value = false } } }
