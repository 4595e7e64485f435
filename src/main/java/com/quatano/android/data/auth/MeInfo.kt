/*
 * Bundles a user, its payment channel flags and unparsed plans JSON; channels default to all
 * disabled.
 */
package com.quatano.android.data.auth

data class MeInfo(
    val user: AuthUserInfo,
    val channels: PayChannelsInfo = PayChannelsInfo(false, false, false, false),
    val plansJson: String = "",
)
