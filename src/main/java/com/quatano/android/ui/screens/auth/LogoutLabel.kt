/*
 * Renders the localized logout text with the Text defaults for color and size, usable only inside
 * a row scope.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quatano.android.common.utils.i18n.I18n

@Composable
internal fun RowScope.LogoutLabel() {
    Text(I18n.t("退出登录"))
}
