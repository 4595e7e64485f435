/*
 * Holds a source's M3U URLs and its channel count, kept as a String.
 */
package com.quatano.android.ui.screens.iptv

data class IptvSourceEntry(val m3uUrls: List<String>, val channelCount: String)
