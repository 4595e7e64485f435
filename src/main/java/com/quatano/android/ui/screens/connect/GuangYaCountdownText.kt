/*
 * Shows the seconds left, such as "42s", while countdown is above zero; otherwise it shows the
 * localized label for requesting a code.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.quatano.android.common.utils.i18n.I18n

@Composable
internal fun RowScope.GuangYaCountdownText(countdown: MutableIntState) {
    Text(if (countdown.intValue > 0) "${countdown.intValue}s" else I18n.t("获取验证码"))
}
