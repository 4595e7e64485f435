package com.quatano.android.protocol

// Orders SMB stream map entries by their last use time, oldest first.
class EvictIdleSmbStreamsComparator<T> : Comparator<Any> {
    /**
     * Both arguments must be map entries holding SmbFileStream values, or the casts throw.
     */
    override fun compare(a: Any, b: Any): Int = kotlin.comparisons.compareValues(((a as MutableMap.MutableEntry<*, *>).value as RemoteProxyServer.SmbFileStream).lastUsedAt, ((b as MutableMap.MutableEntry<*, *>).value as RemoteProxyServer.SmbFileStream).lastUsedAt)
}
