/*
 * Builds the authx signature header. A random nonce and a millisecond timestamp are joined with
 * the fixed constants, the request path and an MD5 of the body, and the result is MD5-hashed.
 * md5Hex and sha256Hex render their digests as lowercase hex.
 */
package com.quatano.android.server.impl

import java.security.MessageDigest
import kotlin.random.Random

/**
 * 菲牛源的请求签名：
 *   authx         = nonce=<6位随机数>&timestamp=<ms>&sign=<MD5(组串)>
 *   Authorization = 登录返回的 token（由 FeiNiuService 提供）
 *
 * 组串：
 *   组串 = Secret + "_" + path + "_" + nonce + "_" + timestamp
 *          + "_" + MD5hex(body) + "_" + ApiKey
 */
object FeiNiuAuth {
    // 固定签名常量
    const val APIKEY = "YOUR_API_KEY"
    const val SECRET = "YOUR_SECRET"

    /**
     * 拼 authx 头。[pathname] 为请求的编码路径。
     * [bodyHashBytes] 默认为空（无请求体）。nonce 6 位随机数。
     */
    fun buildAuthx(pathname: String, bodyHashBytes: ByteArray = ByteArray(0)): String {
        // The range 100000..999999 keeps the nonce at exactly six digits.
        val nonce = (100000..999999).random().toString()
        val ts = System.currentTimeMillis().toString()
        // The order and the underscore separator must match the signing format described above.
        // The body contributes only its MD5 hex, so a request with no body hashes an empty array.
        val parts = listOf(SECRET, pathname, nonce, ts, md5Hex(bodyHashBytes), APIKEY)
        val sign = md5Hex(parts.joinToString("_").toByteArray(Charsets.UTF_8))
        return "nonce=$nonce&timestamp=$ts&sign=$sign"
    }

    fun md5Hex(input: ByteArray): String {
        val d = MessageDigest.getInstance("MD5").digest(input)
        // "%02x" zero-pads each byte, so 5 becomes "05" and -1 becomes "ff". MD5's 16 bytes
        // therefore give 32 characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    fun sha256Hex(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }
}
