/*
 * Renders a text button that hides the add picker by setting the shared showAddPicker state to
 * false, so the picker closes without a connect target being chosen.
 */
package com.quatano.android.ui.screens.mediaLib

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quatano.android.common.utils.i18n.I18n

/**
 * [Composable] used in [MediaLibScreen].
 */
internal class MediaLibScreenAddPickerButton(
    private val showAddPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton(onClick = { showAddPicker.value = false }) { Text(I18n.t("取消")) }
    }
}
