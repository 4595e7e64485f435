/*
 * Holds one cloud-drive account's login and token state; the service reads and updates these
 * fields in place.
 */
package com.quatano.android.protocol.clouddrive

data class GuangYaPanConfig(
    var name: String = "",
    var dir: String = "",
    var phoneNumber: String = "",
    var clientId: String = "YOUR_CLIENT_ID",
    var deviceId: String = "",
    var accessToken: String = "",
    var refreshToken: String = "",
    var captchaToken: String = "",
)
