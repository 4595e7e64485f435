package com.quatano.android.protocol.clouddrive

/** 取流失败分类。 */
enum class CloudDriveFailure {
    /** 正常(未失败)。 */
    None,

    /** 凭证失效(401/403):致命。 */
    AuthExpired,

    /** 文件不存在/已被移动或删除(404/410):致命,重试无效。 */
    NotFound,

    /** 文件超出该网盘的体积上限(413):致命。 */
    TooLarge,

    /** 网络/上游 5xx:可重试。 */
    Network,

    /** 其它。 */
    Unknown,
}
