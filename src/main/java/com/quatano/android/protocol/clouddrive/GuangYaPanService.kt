package com.quatano.android.protocol.clouddrive

private const val ACCOUNT_BASE = "https://account.guangyapan.com"
private const val API_BASE = "https://api.guangyapan.com"
private const val DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID"

/**
 * Returns 32 random lowercase hexadecimal characters.
 */
fun genDeviceId(): String {
    val chars = "0123456789abcdef"
    return buildString(32) {
        repeat(32) {
            append(chars[(Math.random() * chars.length).toInt()])
        }
    }
}

private fun isAllDigits(s: String): Boolean = s.all { it in '0'..'9' }

/**
 * Trims and drops spaces; a "+86" prefix or a bare 11-digit number becomes "+86 " plus the digits,
 * anything else comes back unchanged.
 */
fun normalizePhoneE164(phone: String): String {
    val t = phone.trim().replace(" ", "")
    if (t.isEmpty()) return t
    if (t.startsWith("+")) {
        // The length check leaves a bare "+86" as is instead of returning "+86 ".
        if (t.startsWith("+86") && t.length > 3) {
            return "+86 ${t.substring(3)}"
        }
        return t
    }
    if (t.length == 11 && isAllDigits(t)) {
        return "+86 $t"
    }
    return t
}

// Each key falls back to its alternative spelling when missing or empty.
fun parseGuangYaPanConfig(raw: Map<String, String>): GuangYaPanConfig {
    val c = GuangYaPanConfig()
    c.name = raw["name"].orEmpty().ifEmpty { raw["Name"].orEmpty() }
    c.dir = raw["dir"].orEmpty().ifEmpty { raw["rootFileId"].orEmpty() }.ifEmpty { raw["RootFileId"].orEmpty() }
    c.phoneNumber = raw["phoneNumber"].orEmpty().ifEmpty { raw["PhoneNumber"].orEmpty() }
    c.clientId = raw["clientId"].orEmpty().ifEmpty { raw["ClientID"].orEmpty() }.ifEmpty { DEFAULT_CLIENT_ID }
    c.deviceId = raw["deviceId"].orEmpty().ifEmpty { raw["DeviceID"].orEmpty() }
    c.accessToken = raw["accessToken"].orEmpty().ifEmpty { raw["AccessToken"].orEmpty() }
    c.refreshToken = raw["refreshToken"].orEmpty().ifEmpty { raw["RefreshToken"].orEmpty() }
    c.captchaToken = raw["captchaToken"].orEmpty().ifEmpty { raw["CaptchaToken"].orEmpty() }
    if (c.clientId.isEmpty()) c.clientId = DEFAULT_CLIENT_ID
    // Without a stored device id, each parse generates a new random one.
    if (c.deviceId.isEmpty()) c.deviceId = genDeviceId()
    return c
}
