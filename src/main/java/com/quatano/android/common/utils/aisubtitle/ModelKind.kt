package com.quatano.android.common.utils.aisubtitle

/** 模型类型。 */
enum class ModelKind { ASR, MT }
