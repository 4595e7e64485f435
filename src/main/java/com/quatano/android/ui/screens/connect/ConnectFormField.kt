/*
 * One connection form input: a key and label, an optional placeholder and default, and password or
 * toggle flags.
 */
package com.quatano.android.ui.screens.connect

data class ConnectFormField(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val default: String = "",
    val isPassword: Boolean = false,
    val isToggle: Boolean = false
)
