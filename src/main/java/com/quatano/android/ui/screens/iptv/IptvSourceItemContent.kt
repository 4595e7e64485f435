/*
 * Draws one row of a lazy list of IPTV sources from the list and index it is invoked with. Tapping
 * the row navigates to the channel route for the source's first M3U URL. The delete button asks
 * the view model to remove the source and then shows a toast. The list, navigation controller,
 * view model and context are fixed at construction and shared by every row drawn through this
 * instance.
 */
package com.quatano.android.ui.screens.iptv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.theme.DT

/** Row shown for one IPTV source: opens its channel list on click and offers a delete button. */
class IptvSourceItemContent(
    private val items: List<IptvSourceEntry>,
    private val navController: NavController,
    private val viewModel: IptvSourceViewModel,
    private val context: Context
) {

    /**
     * Called once per list position; index must lie within items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val source = items[index]
        // Only the first URL of the source is shown and opened; a source with no URLs falls back
        // to an empty string.
        val url = source.m3uUrls.firstOrNull() ?: ""

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DT.BG_CARD, RoundedCornerShape(DT.RADIUS_SM))
                .clickable {
                    // With the empty fallback, a tap does nothing instead of navigating to a
                    // channel route built from a blank URL.
                    if (url.isNotEmpty()) {
                        navController.navigate(Routes.iptvChannel(url))
                    }
                }
                .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_MD),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.PlayCircle,
                null,
                modifier = Modifier.width(28.dp).height(28.dp),
                tint = DT.ACCENT
            )
            // weight(1f) lets the two text lines take whatever width is left, so the count and
            // delete button keep their size while long names and URLs are cut with an ellipsis.
            Column(
                modifier = Modifier.weight(1f).padding(start = DT.SPACE_SM),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = urlShortName(url),
                    color = DT.TEXT_PRIMARY,
                    fontSize = DT.FONT_BODY.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The full URL is shown below the short name, one sp smaller than FONT_SM (FONT_SM
                // of 13 gives 12.sp).
                Text(
                    text = url,
                    color = DT.TEXT_TERTIARY,
                    fontSize = (DT.FONT_SM - 1).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The count comes first, followed by the label looked up through I18n.t.
            Text(
                text = "${source.channelCount} ${I18n.t("个频道")}",
                modifier = Modifier
                    .padding(start = DT.SPACE_SM, end = DT.SPACE_SM),
                color = DT.TEXT_SECONDARY,
                fontSize = DT.FONT_SM.sp
            )
            // The toast is shown as soon as deleteSource returns, without checking any result from
            // it.
            IconButton(onClick = {
                viewModel.deleteSource(source)
                Toast.makeText(context, I18n.t("已删除源"), Toast.LENGTH_SHORT).show()
            }) {
                Icon(Icons.Filled.Delete, contentDescription = null)
            }
        }
    }
}
