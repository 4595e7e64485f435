/*
 * Declares two app bar modes, visible only inside this file.
 */
package com.quatano.android.ui.common

private enum class AppBarMode {
    WithTitle,
    AddOnly;
}
