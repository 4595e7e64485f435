package com.quatano.android.ui.common

// Default content type for lazy items: always null.
class NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all share one reuse pool.
     */
    override operator fun invoke(it: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }
}
