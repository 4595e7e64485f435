/*
 * Holds the shared video-extension set and turns failure categories into decisions.
 * failureFromHttp maps a status code to the category an adapter stores in lastFailure; isFatal and
 * cloudFailureReason read that category back.
 */
package com.quatano.android.protocol.clouddrive

/**
 * 网盘视频扩展名(小写,带点)。不含音频后缀。
 */
val CLOUD_VIDEO_EXTENSIONS: Set<String> = setOf(
    ".mp4", ".mkv", ".ts", ".avi", ".mov", ".wmv", ".flv",
    ".webm", ".m2ts", ".m4v", ".mpg", ".mpeg", ".rmvb", ".iso", ".3gp", ".ogv", ".vob",
    ".rm", ".tp", ".trp",
)

/** 致命失败:凭证失效 / 文件不存在 / 超出体积上限——重试都得不到可播数据。 */
fun CloudDriveFailure.isFatal(): Boolean =
    this == CloudDriveFailure.AuthExpired || this == CloudDriveFailure.NotFound ||
        this == CloudDriveFailure.TooLarge

/** 失败分类 → 用户可读原因文字。 */
fun cloudFailureReason(f: CloudDriveFailure) = when (f) {
    CloudDriveFailure.AuthExpired -> "登录已失效，请到媒体库重新登录该网盘（重试无效）"
    CloudDriveFailure.NotFound -> "文件不存在或已被移动/删除"
    CloudDriveFailure.TooLarge -> "超出该网盘限制（如天翼非会员约 4GB），请更换登录方式或源"
    CloudDriveFailure.Network -> "网络异常，可重试"
    else -> "下载失败"
}

/** HTTP status → CloudDriveFailure 分类:401/403 鉴权、404/410 不存在、413 超限、5xx 网络、其余未知。 */
fun failureFromHttp(code: Int) = when (code) {
    // For example, 401 gives AuthExpired, which is fatal; 503 falls in 500..599 and gives
    // retryable Network; 429 gives Unknown.
    401, 403 -> CloudDriveFailure.AuthExpired
    404, 410 -> CloudDriveFailure.NotFound
    413 -> CloudDriveFailure.TooLarge
    in 500..599 -> CloudDriveFailure.Network
    else -> CloudDriveFailure.Unknown
}
