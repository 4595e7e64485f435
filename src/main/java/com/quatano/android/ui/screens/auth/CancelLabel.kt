/*
 * Shows the localized cancel text at the larger body font size with the default color, usable only
 * inside a row scope.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

@Composable
internal fun RowScope.CancelLabel() {
    Text(I18n.t("取消"), fontSize = DT.FONT_BODY_LG.sp)
}
