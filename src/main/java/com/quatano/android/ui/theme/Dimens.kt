/*
 * Holds spacing and corner sizes as plain Int values with no unit attached.
 */
package com.quatano.android.ui.theme

/**
 * 间距/圆角 token。
 */
object Dimens {
    val SpacingXs = 4
    val SpacingSm = 6
    val SpacingMd = 8
    val SpacingLg = 12
    val SpacingXl = 16
    val SpacingXxl = 24

    val VideoCardCorner = 12
}
