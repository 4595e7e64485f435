package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

// ─── Data classes ───────────────────────────────────────────────────────────

@Serializable
data class PersonEntry(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val role: String = "",
    val imgTag: String = "",
)
