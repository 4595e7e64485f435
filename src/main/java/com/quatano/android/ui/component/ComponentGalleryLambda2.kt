/*
 * Defines a private composable with one row of three UiIconButton samples built from Material
 * filled icons, spaced and top-aligned like the button rows above.
 */
package com.quatano.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.quatano.android.ui.theme.DT

private val ComponentGalleryLambda2: @Composable () -> Unit = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each icon button gets a contentDescription, which accessibility services
                        // read for an image-only control.
                        UiIconButton(icon = Icons.Filled.Add, contentDescription = "添加", onClick = {})
                        UiIconButton(icon = Icons.Filled.Settings, contentDescription = "设置", onClick = {})
                        // Only this sample passes enabled = false, so a disabled state sits beside
                        // two enabled ones.
                        UiIconButton(icon = Icons.Filled.Download, contentDescription = "下载", onClick = {}, enabled = false)
                    }
                }
