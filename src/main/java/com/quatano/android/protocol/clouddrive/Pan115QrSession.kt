package com.quatano.android.protocol.clouddrive

/**
 * State of an in-flight 115 QR login session.
 *
 * [uid]/[time]/[sign] identify the qrcode session;
 * [app] is the client family of the login (defaults to `tv`).
 */
data class Pan115QrSession(
    val uid: String = "",
    val time: String = "",
    val sign: String = "",
    val app: String = "tv",
)
