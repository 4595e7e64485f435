/*
 * Serializable lifecycle states a download task can be in.
 */
package com.quatano.android.download

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadState {
    PENDING,
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED,
}
