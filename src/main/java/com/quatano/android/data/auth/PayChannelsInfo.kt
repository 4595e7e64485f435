/*
 * Per-channel enabled flags; fetchPlans sets each from the response, false when absent.
 */
package com.quatano.android.data.auth

data class PayChannelsInfo(
    val wechat: Boolean = false,
    val alipay: Boolean = false,
    val huawei: Boolean = false,
    val vivo: Boolean = false,
)
