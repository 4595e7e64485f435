/*
 * Pairs a channel group name with its avail count value.
 */
package com.quatano.android.ui.screens.iptv

data class IptvGroupCount(val name: String, val avail: Int)
