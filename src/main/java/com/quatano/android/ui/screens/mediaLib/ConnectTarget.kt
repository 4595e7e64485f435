package com.quatano.android.ui.screens.mediaLib

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.server.MediaServerType

/**
 * 发起连接 UI 的请求态：服务器类型、协议类型与待编辑数据源 id。
 */
data class ConnectTarget(
    val serverType: MediaServerType? = null,
    val protocolType: MediaSourceType? = null,
    /** 为空表示不编辑已有数据源。 */
    val editSourceId: String = ""
)
