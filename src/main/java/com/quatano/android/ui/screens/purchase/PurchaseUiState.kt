/*
 * Holds the purchase screen's state as one immutable value: channels, plans, selected plan, order
 * details, QR bitmap and progress flags.
 */
package com.quatano.android.ui.screens.purchase

import android.graphics.Bitmap
import com.quatano.android.data.auth.MemberPlanInfo
import com.quatano.android.data.auth.PayChannelsInfo

/**
 * Being a data class, it is updated through copy(). loading defaults to true, and every other
 * Boolean defaults to false.
 */
data class PurchaseUiState(
    val loading: Boolean = true,
    val channels: PayChannelsInfo = PayChannelsInfo(),
    val plans: List<MemberPlanInfo> = emptyList(),
    val selectedPlanId: String = "",
    val loadError: String = "",
    val busy: Boolean = false,
    val orderError: String = "",
    val orderId: Long = 0,
    val orderNo: String = "",
    val qrImage: Bitmap? = null,
    val paidPending: Boolean = false,
    val granted: Boolean = false,
    val pollExpired: Boolean = false,
    val queryBusy: Boolean = false,
)
