package com.quatano.android.common.utils.aisubtitle

import java.io.File

/** One selectable track inside the shared AI subtitle group. */
data class AiSubtitleTrack(val file: File, val label: String, val isChinese: Boolean)
