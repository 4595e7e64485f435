package com.quatano.android.ui.screens.mediaLib

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * [Composable] used in [MediaLibScreen].
 */
internal class MediaLibScreenAddPickerButton(
    private val showAddPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Only resets the shown flag, so the picker closes without a type being chosen.
        TextButton(
            onClick = { showAddPicker.value = false },
            content = `ComposableSingletons$MediaLibScreenKt`.INSTANCE.`getLambda_2$app_release`(),
        )
    }
}
