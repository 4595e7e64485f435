package com.quatano.android.server.impl

import kotlinx.serialization.Serializable

/** 出借给前端 VideoData.starsJson 的人物/导演 JSON 项。 */
@Serializable
internal data class EmbyPersonOut(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val role: String = "",
    val imgTag: String = ""
)
