/*
 * Holds fixed Material icon composables, each a stored lambda that draws one Icon with a label
 * passed through I18n.t and a tint. Because they live in an object, each lambda is created once
 * and the same instance is reused wherever it is read. Variants differ only in image, fixed size
 * and tint; those without a size modifier keep Icon's default size.
 */
package com.quatano.android.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

/** Shared icon lambdas used by the common video list screen. */
internal object ComposableSingletonsCommonVideoListScreen {

    internal val addSourceIcon: @Composable () -> Unit = { ->
        Icon(
            Icons.Filled.Add,
            contentDescription = I18n.t("添加片源"),
            tint = DT.TEXT_PRIMARY
        )
    }

    /**
     * This is the only icon here shrunk to 14dp and given the ACCENT_TEXT tint, smaller than the
     * 20dp and 22dp variants.
     */
    internal val clearPersonFilterIcon: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = I18n.t("清除演员筛选"),
            modifier = Modifier.size(14.dp),
            tint = DT.ACCENT_TEXT
        )
    }

    /**
     * It has the same image and label as searchIcon; only the TEXT_SECONDARY tint differs.
     */
    internal val secondarySearchIcon: @Composable () -> Unit = { ->
        Icon(
            Icons.Filled.Search,
            contentDescription = I18n.t("搜索"),
            tint = DT.TEXT_SECONDARY
        )
    }

    /**
     * This is the unsized counterpart of smallCloseIcon, which draws the same image, label and
     * tint at 20dp.
     */
    internal val closeSearchIcon: @Composable () -> Unit = { ->
        Icon(
            Icons.Filled.Close,
            contentDescription = I18n.t("关闭"),
            tint = DT.TEXT_PRIMARY
        )
    }

    /**
     * This has the same icon and label as addSourceIcon. Only the fixed 20dp size differs, while
     * addSourceIcon keeps Icon's default size.
     */
    internal val smallAddSourceIcon: @Composable () -> Unit = { ->
        Icon(
            Icons.Filled.Add,
            contentDescription = I18n.t("添加片源"),
            modifier = Modifier.size(20.dp),
            tint = DT.TEXT_PRIMARY
        )
    }

    /**
     * At 22dp it is the largest fixed size in this object; otherwise it matches searchIcon.
     */
    internal val largeSearchIcon: @Composable () -> Unit = { ->
        Icon(
            Icons.Filled.Search,
            contentDescription = I18n.t("搜索"),
            modifier = Modifier.size(22.dp),
            tint = DT.TEXT_PRIMARY
        )
    }

    internal val searchIcon: @Composable () -> Unit = { ->
        Icon(
            Icons.Filled.Search,
            contentDescription = I18n.t("搜索"),
            tint = DT.TEXT_PRIMARY
        )
    }

    /**
     * Named arguments let modifier come first here without changing what the call does.
     */
    internal val smallCloseIcon: @Composable () -> Unit = { ->
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Filled.Close,
            contentDescription = I18n.t("关闭"),
            tint = DT.TEXT_PRIMARY
        )
    }
}
