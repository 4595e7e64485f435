package com.quatano.android.ui.screens.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Grid cell: shows the channel at [index] of [display] as a card.
 */
@Composable
internal fun LazyGridItemScope.IptvChannelGridItem(
    display: List<IptvChannelItem>,
    onPlay: (IptvChannelItem) -> Unit,
    index: Int,
) {
    // index must be within 0 until display.size, or display[index] throws
    // IndexOutOfBoundsException.
    ChannelCard(display[index], onPlay)
}
