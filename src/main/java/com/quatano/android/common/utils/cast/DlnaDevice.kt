package com.quatano.android.common.utils.cast

/** A DLNA device with its control and event URLs. */
data class DlnaDevice(
    val friendlyName: String,
    val ip: String,
    val controlUrl: String,
    val eventUrl: String,
    val udn: String
)
