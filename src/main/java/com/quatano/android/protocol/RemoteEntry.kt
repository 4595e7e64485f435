/*
 * One listed remote item; size defaults to 0 when unknown.
 */
package com.quatano.android.protocol

data class RemoteEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long = 0
)
