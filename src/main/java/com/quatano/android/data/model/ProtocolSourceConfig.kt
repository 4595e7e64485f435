package com.quatano.android.data.model

/**
 * Only these four protocols get a standard port. Every other type returns 0.
 */
fun MediaSourceType.defaultPort(): Int = when (this) {
    MediaSourceType.WEBDAV -> 80
    MediaSourceType.FTP -> 21
    MediaSourceType.SMB -> 445
    MediaSourceType.NFS -> 2049
    else -> 0
}
