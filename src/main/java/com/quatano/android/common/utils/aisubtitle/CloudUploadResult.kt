package com.quatano.android.common.utils.aisubtitle

/** 上报结果。[code] 为 201 时 [ok] 成立。 */
data class CloudUploadResult(
    val code: Int,
    val recordId: Long,
    val grantedCredit: Boolean,
) {
    /**
     * Only code 201 counts as success; 200 or any other value leaves ok false.
     */
    val ok: Boolean get() = code == 201
}
