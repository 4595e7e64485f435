package com.quatano.android.ui.screens.connect

/**
 * 通用的连接配置数据类
 */
data class GenericConnection(
    val id: Long,
    val name: String,
    /** 连接器配置：host、port、user、pass、useHttps、dir 等 */
    val config: Map<String, String>,
    /** 扫描使用的逻辑 dir */
    val scanDir: String = "/"
)
