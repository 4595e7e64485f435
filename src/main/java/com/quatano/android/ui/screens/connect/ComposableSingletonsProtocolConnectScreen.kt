/*
 * Keeps the cancel icon for the protocol connect screen as one top-level lambda, reused wherever
 * it is placed.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

/**
 * Has no receiver scope, so it fits any plain composable slot.
 */
@JvmField
internal val cancelIconContent: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = I18n.t("取消"),
        tint = DT.TEXT_TERTIARY,
    )
}
