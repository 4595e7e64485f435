/*
 * Lays out the add types as a grid of clickable labels, two per row, with every label taking an
 * equal share of the row width. A click writes two shared states: it hides the add picker and
 * stores that label's ConnectTarget in connectTarget for the caller to react to. The order of the
 * list sets the grid order, and an empty list gives an empty column.
 */
package com.quatano.android.ui.screens.mediaLib

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatano.android.ui.theme.DT

/**
 * [Composable] used in [MediaLibScreen].
 */
internal class MediaLibScreenAddTypesColumn(
    private val addTypes: List<Pair<String, ConnectTarget>>,
    private val showAddPicker: MutableState<Boolean>,
    private val connectTarget: MutableState<ConnectTarget>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
      Column(verticalArrangement = Arrangement.spacedBy(space = DT.SPACE_SM), horizontalAlignment = Alignment.Start) {
        // Two types per row; a lone last type is padded with a spacer of the same weight.
        addTypes.chunked(2).forEach { row ->
          Row(horizontalArrangement = Arrangement.spacedBy(space = DT.SPACE_SM)) {
            // Each pair splits into the label that is shown and the target that is stored when
            // that label is clicked.
            row.forEach { (label, target) ->
              Text(
                text = label,
                modifier = Modifier
                  .weight(1f)
                  .clip(RoundedCornerShape(DT.RADIUS_SM))
                  .border(1.dp, DT.DIVIDER, RoundedCornerShape(DT.RADIUS_SM))
                  .clickable {
                    showAddPicker.value = false
                    connectTarget.value = target
                  }
                  .padding(vertical = 10.dp),
                color = DT.TEXT_PRIMARY,
                fontSize = DT.FONT_BODY_LG.sp,
                textAlign = TextAlign.Center,
              )
            }
            // Example: five types chunk into rows of 2, 2 and 1, and only the last row gets this
            // spacer, so its single label keeps half the row width instead of stretching across
            // the whole row.
            if (row.size == 1) {
              Spacer(modifier = Modifier.weight(1f))
            }
          }
        }
      }
    }
}
