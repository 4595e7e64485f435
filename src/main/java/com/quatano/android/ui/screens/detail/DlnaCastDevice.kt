/*
 * Holds one DLNA cast target's name and location URL, with a control URL defaulting to null.
 */
package com.quatano.android.ui.screens.detail

private data class DlnaCastDevice(
    val name: String,
    val locationUrl: String,
    val controlUrl: String? = null,
)
