/*
 * Outcome of fetchPlans: ok with plans and channels, or not ok with a message.
 */
package com.quatano.android.data.auth

data class PlansResult(
    val ok: Boolean,
    val errorMsg: String = "",
    val plans: List<MemberPlanInfo> = emptyList(),
    val channels: PayChannelsInfo = PayChannelsInfo(),
)
