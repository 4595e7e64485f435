package com.quatano.android.ui.screens.iptv

/** Default content type for list items: none. */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
