package com.quatano.android.server

/** 媒体服务器上的一个媒体库 */
data class ServerLibrary(val id: String, val name: String)
