/*
 * Immutable integer value with fields x, y, w and h, compared by value as a data class.
 */
package com.quatano.android.ui.screens.player

internal data class ScaleRect(val x: Int, val y: Int, val w: Int, val h: Int)
