/*
 * Renders a full-window DLNA target picker whose content is driven entirely by six state flows on
 * PlayerViewModel. It keeps no state of its own beyond interaction sources and scroll state, and
 * acts only through view-model calls: scanDlnaDevices, setDlnaManualIp, scanDlnaByIp and
 * castToDevice. The when-chain gives scanning precedence over the device list, so starting a
 * rescan hides any existing list. The error line and the close button appear below whichever
 * branch is active. Every way out goes through onDismiss: the dialog's own dismiss request, a
 * backdrop tap, or the close button.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

// ═══════════════════════════════════════════════════════════════════════════
// DLNA 投屏弹窗
// ═══════════════════════════════════════════════════════════════════════════

/**
 * DLNA 投屏设备选择弹窗。
 * - 正在扫描 → loading
 * - 扫描完成但无设备 → 重新扫描 / 手动 IP 连接
 * - 有设备 → 列表，点击投屏
 */
@Composable
fun DlnaCastDialog(
    viewModel: PlayerViewModel,
    onDismiss: () -> Unit,
) {
    // Each collectAsState subscription recomposes the dialog when its flow emits, and nothing is
    // copied into local state, so the view model remains the only source of truth for what is
    // shown.
    val scanning by viewModel.dlnaScanning.collectAsState()
    val devices by viewModel.dlnaDevices.collectAsState()
    val castingTo by viewModel.dlnaCastingTo.collectAsState()
    val error by viewModel.dlnaError.collectAsState()
    val manualIp by viewModel.dlnaManualIp.collectAsState()
    val manualScanning by viewModel.dlnaManualScanning.collectAsState()

    // Setting usePlatformDefaultWidth = false lets the content fill the whole window, so the Box
    // below can draw its own mask and centre the card itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = true, usePlatformDefaultWidth = false),
    ) {
        // The source is remembered so it survives recompositions; with indication = null, a
        // backdrop tap closes the dialog through onDismiss without showing a ripple.
        val interaction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DT.BG_MASK)
                .clickable(interactionSource = interaction, indication = null, onClick = { onDismiss() }),
            contentAlignment = Alignment.Center,
        ) {
            // The card uses a separate remembered source so its swallowing clickable has no ripple
            // and does not share state with the backdrop's clickable.
            val innerInteraction = remember { MutableInteractionSource() }
            // The card is 90% of the window width and at most 560dp tall, and verticalScroll lets
            // longer content scroll inside that cap. The padding is applied after verticalScroll
            // and clickable, so it sits inside the scrolled, click-absorbing area.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .heightIn(max = 560.dp)
                    .background(DT.BG_ELEVATED, RoundedCornerShape(DT.RADIUS_LG))
                    .border(1.dp, DT.BORDER, RoundedCornerShape(DT.RADIUS_LG))
                    .verticalScroll(rememberScrollState())
                    // Swallows clicks so they don't reach the dismissing backdrop
                    .clickable(interactionSource = innerInteraction, indication = null, onClick = {})
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp, bottom = 8.dp),
            ) {
                Text(
                    text = I18n.t("投屏到"),
                    color = DT.TEXT_PRIMARY,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )

                // Branches are tested top-down. For example, scanning = true with three known
                // devices shows only the spinner, and the list returns once scanning becomes
                // false.
                when {
                    scanning -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.padding(bottom = 20.dp),
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp))
                            Text(I18n.t("正在扫描设备…"), style = MaterialTheme.typography.bodyMedium)
                        }
                    }

                    // This branch is reached only when not scanning and the list is empty. It
                    // offers a rescan and a manual IP entry as the two ways to obtain devices.
                    devices.isEmpty() -> {
                        Text(
                            text = I18n.t("未找到 DLNA 设备"),
                            color = DT.TEXT_SECONDARY,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                        Button(
                            onClick = viewModel::scanDlnaDevices,
                            modifier = Modifier.padding(bottom = 12.dp),
                        ) { Text(I18n.t("重新扫描"), style = MaterialTheme.typography.labelLarge) }

                        HorizontalDivider(color = DT.DIVIDER)
                        Text(
                            text = I18n.t("手动输入设备 IP"),
                            color = DT.TEXT_SECONDARY,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The field shows manualIp from the view model; each keystroke goes
                            // through setDlnaManualIp and comes back via the flow. As a result,
                            // the field displays only what the view model stores.
                            OutlinedTextField(
                                value = manualIp,
                                onValueChange = viewModel::setDlnaManualIp,
                                placeholder = { Text("192.168.1.100", style = MaterialTheme.typography.bodySmall) },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // The button is disabled while manualScanning is true, so it cannot be
                            // tapped again until that flag clears. Its label switches to the
                            // in-progress text for the same period.
                            Button(
                                onClick = viewModel::scanDlnaByIp,
                                enabled = !manualScanning,
                            ) {
                                Text(I18n.t(if (manualScanning) "连接中…" else "连接"))
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                    }

                    else -> {
                        // The max height of 260dp bounds the lazy list. A LazyColumn nested inside
                        // a vertically scrolling column must have a finite max height in that
                        // direction, or Compose throws during measurement.
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.heightIn(max = 260.dp).fillMaxWidth(),
                        ) {
                            items(
                                devices,
                                key = { if (it.udn.isBlank()) it.ip else it.udn },
                            ) { device ->
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = device.friendlyName,
                                            color = DT.TEXT_PRIMARY,
                                            style = MaterialTheme.typography.bodyLarge,
                                        )
                                        Text(
                                            text = device.ip,
                                            color = DT.TEXT_SECONDARY,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    // The in-progress match compares friendlyName, not udn or ip,
                                    // so every row whose name equals castingTo shows the spinner
                                    // instead of its button.
                                    if (castingTo == device.friendlyName) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            strokeWidth = 2.dp,
                                        )
                                    } else {
                                        // The whole device object is passed to castToDevice. This
                                        // click does not call onDismiss, so the dialog stays open
                                        // while castingTo updates.
                                        Button(
                                            onClick = { viewModel.castToDevice(device) },
                                            shape = RoundedCornerShape(8.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = DT.ACCENT),
                                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
                                        ) { Text(I18n.t("投屏"), style = MaterialTheme.typography.labelLarge) }
                                    }
                                }
                            }
                        }
                    }
                }

                // When the error is non-null, it is shown beneath whichever branch rendered above,
                // including the scanning spinner.
                error?.let { err ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = err, color = DT.ERROR, style = MaterialTheme.typography.bodySmall)
                }

                // This button uses the same onDismiss as the backdrop and the dialog's dismiss
                // request, so all three exits behave identically.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                ) { Text(I18n.t("关闭"), style = MaterialTheme.typography.labelLarge) }
            }
        }
    }
}
