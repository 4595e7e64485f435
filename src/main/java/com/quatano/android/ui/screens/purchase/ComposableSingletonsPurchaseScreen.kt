/*
 * Holds three composable button labels, each drawing one Text through I18n.t with sizes from the
 * DT theme. Since they are vals of an object, each lambda is built once and the same instance is
 * reused.
 */
package com.quatano.android.ui.screens.purchase

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

internal object ComposableSingletonsPurchaseScreen {
    val loginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            I18n.t("登录 / 注册"),
            fontSize = DT.FONT_BODY_LG.sp,
        )
    }

    /**
     * Only this label sets a color, DT.TEXT_SECONDARY, and it uses the smaller FONT_BODY size
     * instead of FONT_BODY_LG.
     */
    val reorderButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            I18n.t("重新下单"),
            color = DT.TEXT_SECONDARY,
            fontSize = DT.FONT_BODY.sp,
        )
    }

    val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            I18n.t("完成"),
            fontSize = DT.FONT_BODY_LG.sp,
        )
    }
}
