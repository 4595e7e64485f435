/*
 * Renders the confirm button for a pending source action: a click runs the view-model call named
 * by the action string on the entry, then clears confirmAction.
 */
package com.quatano.android.ui.screens.mediaLib

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

/**
 * [Composable] used in [MediaLibScreen].
 */
internal class MediaLibScreenSourceActionButton(
    private val action: String,
    private val vm: MediaLibViewModel,
    private val entry: MediaLibViewModel.SourceEntryUi,
    private val confirmAction: MutableState<Pair<String, MediaLibViewModel.SourceEntryUi>?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {

        // An action string other than logout, remove or clear runs nothing, but confirmAction is
        // still set to null.
        TextButton(onClick = {
            when (action) {
                "logout" -> vm.logout(entry)
                "remove" -> vm.remove(entry)
                "clear" -> vm.clearResults(entry)
                else -> {}
            }
            confirmAction.value = null
        }) {
            // Remove gets a fixed color literal, and every other action uses DT.ACCENT.
            Text(text = I18n.t("确定"), color = if (action == "remove") Color(color = 4293216333L) else DT.ACCENT)
        }
    }
}
