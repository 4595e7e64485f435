/*
 * Defines a private composable that lays out two rows of UiButton samples: the first row changes
 * only kind (Primary, Secondary, TextOnly), and the second changes one flag per button. Every
 * onClick is an empty lambda, so tapping any sample does nothing.
 */
package com.quatano.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.quatano.android.ui.theme.DT

/**
 * Both rows use the same spacing and top alignment, so buttons of different heights line up along
 * their top edges.
 */
private val ComponentGalleryLambda1: @Composable () -> Unit = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
                        verticalAlignment = Alignment.Top
                    ) {
                        UiButton(text = "主按钮", onClick = {}, kind = BtnKind.Primary)
                        UiButton(text = "次按钮", onClick = {}, kind = BtnKind.Secondary)
                        UiButton(text = "文字按钮", onClick = {}, kind = BtnKind.TextOnly)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each button here sets one flag (enabled, loading, small) and otherwise
                        // uses defaults.
                        UiButton(text = "禁用", onClick = {}, enabled = false)
                        // Loading and small are each passed alone, so any combined state must come
                        // from UiButton's own defaults.
                        UiButton(text = "加载", onClick = {}, loading = true)
                        UiButton(text = "小号", onClick = {}, small = true)
                    }
                }
