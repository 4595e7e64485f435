/*
 * Composable button label that shows a verifying text while busy and a confirm-and-save text
 * otherwise, with busy fixed when the instance is constructed.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quatano.android.common.utils.i18n.I18n

internal class LoginWebFrameButtonLabel(private val busy: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (busy) {
                I18n.t("验证中...")
            } else {
                I18n.t("已完成登录，验证并保存")
            }
        )
    }
}
