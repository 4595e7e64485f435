/*
 * Shows a long toast for a match outcome. On success it shows the localized success text, then ":
 * " and the title. On failure it shows the title, or a localized failure text if the title is
 * blank.
 */
package com.quatano.android.ui.screens.detail

import android.content.Context
import android.widget.Toast

import com.quatano.android.common.utils.i18n.I18n

internal class MatchResultToast(
    private val context: Context,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, title: String) {
        if (success) {
            Toast.makeText(context, I18n.t("匹配成功") + ": " + title, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(
                context,
                if (title.isBlank()) I18n.t("匹配失败") else title,
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
