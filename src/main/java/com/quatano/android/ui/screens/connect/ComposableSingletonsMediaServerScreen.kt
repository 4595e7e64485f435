/*
 * Holds icon-only button contents for the media server screen as top-level lambdas, so each is
 * built once and reused. Each one draws a single Icon with its description passed through I18n.t
 * and its tint taken from DT.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

@JvmField
internal val backButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        painter = painterResource(id = com.quatano.android.ui.R.drawable.ic_arrow_back),
        contentDescription = I18n.t("返回"),
        tint = DT.TEXT_PRIMARY,
        modifier = Modifier.size(24.dp),
    )
}

/**
 * Drawn at 20dp in the secondary tint, which is smaller and dimmer than the 24dp back arrow.
 */
@JvmField
internal val addServerButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        painter = painterResource(id = com.quatano.android.ui.R.drawable.ic_add),
        contentDescription = I18n.t("添加服务器"),
        tint = DT.TEXT_SECONDARY,
        modifier = Modifier.size(20.dp),
    )
}

/**
 * With no size modifier, it takes Icon's default size.
 */
@JvmField
internal val scanServersButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = I18n.t("扫描局域网服务器"),
        tint = DT.TEXT_SECONDARY,
    )
}
