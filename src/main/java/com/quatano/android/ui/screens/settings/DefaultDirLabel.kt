/*
 * Shows a localized label from I18n in a row, drawn in the secondary text color when a custom
 * directory is set and in the disabled color otherwise.
 */
package com.quatano.android.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

@Composable
internal fun RowScope.DefaultDirLabel(isCustomDir: Boolean) {
    Text(
        text = I18n.t("默认"),
        color = if (isCustomDir) DT.TEXT_SECONDARY else DT.TEXT_DISABLED,
        fontSize = DT.FONT_SM.sp,
    )
}
