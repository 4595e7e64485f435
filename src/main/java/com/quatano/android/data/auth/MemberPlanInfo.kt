/*
 * One purchasable plan as parsed by PayRepository.fetchPlans, with the price held in integer
 * cents.
 */
package com.quatano.android.data.auth

data class MemberPlanInfo(val id: String = "", val name: String = "", val days: Int = 0, val priceCents: Int = 0)
