package com.quatano.android.protocol.clouddrive

/** One entry of a 115 directory listing. */
data class Pan115DirEntry(
    val fileId: String,
    val name: String,
    val isFolder: Boolean,
    /** 115 pick code. */
    val pickCode: String,
    /** Size in bytes. */
    val size: Long,
)
