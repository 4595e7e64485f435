package com.quatano.android.protocol.clouddrive

/** 协议无关的网盘目录条目,各 adapter 解析后映射到此。 */
data class CloudDriveEntry(
    /** 显示名。 */
    val name: String,
    /** 是否目录。 */
    val isDirectory: Boolean,
    /** 字节数。 */
    val size: Long,
    /** 协议内部 id。 */
    val id: String,
    /** 条目在层级中的路径段。 */
    val path: String,
)
