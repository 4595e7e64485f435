/*
 * Contract for a remote media protocol: connect first, then list paths as RemoteEntry items and
 * resolve URLs.
 */
package com.quatano.android.protocol

import com.quatano.android.data.model.MediaSourceType

interface ProtocolService {
    val type: MediaSourceType

    suspend fun connect(host: String, port: Int, user: String, pass: String, path: String, force: Boolean = false): Result<Unit>
    suspend fun list(path: String): List<RemoteEntry>
    suspend fun resolve(url: String): String
}
