package com.quatano.android.server.impl

import kotlinx.serialization.json.JsonElement

/** 飞牛接口的统一信封 {code, msg, data}；code 为 0 表示成功。 */
data class FeiNiuResp(val code: Int, val msg: String, val data: JsonElement?)
