package com.quatano.android.protocol.clouddrive

/**
 * 移动云盘（彩云）账号配置
 */
data class CmccConfig(
    val name: String = "",
    val dir: String = "",
    val authorization: String = "",
    val account: String = "",
    val ua: String = "",
    val apiHost: String = "",
)
