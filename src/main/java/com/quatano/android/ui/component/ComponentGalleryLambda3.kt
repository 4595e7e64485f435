/*
 * Wraps one ListRowDemo call, passing a title that describes the row's layout.
 */
package com.quatano.android.ui.component

import androidx.compose.runtime.Composable

private val ComponentGalleryLambda3: @Composable () -> Unit = {
                    ListRowDemo(title = "列表行（前导图标 + 标题 + 副标题 + 尾部）")
                }
