/*
 * Draws the localized change-password text in the accent color at body font size, only within a
 * row's content such as a button.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

@Composable
internal fun RowScope.ChangePasswordLabel() {
    Text(
        I18n.t("修改密码"),
        color = DT.ACCENT,
        fontSize = DT.FONT_BODY.sp,
    )
}
