/*
 * Result of creating an order: ids, error text and QR image data.
 */
package com.quatano.android.data.auth

data class CreateOrderResult(
    val ok: Boolean,
    val errorMsg: String = "",
    val orderId: Long = 0,
    val orderNo: String = "",
    val qrImageDataUrl: String = "",
)
