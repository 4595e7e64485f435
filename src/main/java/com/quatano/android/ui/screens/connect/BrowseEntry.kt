/*
 * Sealed model of a browse item: either a directory, or a file that also carries a size.
 */
package com.quatano.android.ui.screens.connect

/** 统一浏览条目 */
sealed interface BrowseEntry {
    val name: String
    val path: String

    data class Dir(override val name: String, override val path: String) : BrowseEntry
    data class File(override val name: String, override val path: String, val size: Long) : BrowseEntry
}
