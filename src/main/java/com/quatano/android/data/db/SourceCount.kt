package com.quatano.android.data.db

/** 按 sourceId 分组的条目数 */
data class SourceCount(val sourceId: String, val cnt: Int)
