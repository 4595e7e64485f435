/*
 * Describes a saved media source and classifies its source type. One extension picks out eight
 * cloud-drive types, and the other maps those same eight types to a protocol name, returning null
 * for every other type.
 */
package com.quatano.android.data.model

data class VideoSource(
    val id: String,
    val name: String,
    val type: MediaSourceType,
    val host: String? = null,
    val dbId: Long = 0L
)

fun MediaSourceType.isCloudDrive(): Boolean {
    return when (this) {
        MediaSourceType.TIANYI_CLOUD,
        MediaSourceType.CMCC_CLOUD,
        MediaSourceType.UNICOM_CLOUD,
        MediaSourceType.PAN123,
        MediaSourceType.ALIYUN_DRIVE,
        MediaSourceType.BAIDU_NETDISK,
        MediaSourceType.PAN115,
        MediaSourceType.GUANGYAPAN -> true
        else -> false
    }
}

/**
 * Every type that isCloudDrive accepts gets a non-null name here, so a caller can rely on
 * isCloudDrive() implying a non-null protocol.
 */
fun MediaSourceType.cloudProtocol(): String? {
    return when (this) {
        MediaSourceType.TIANYI_CLOUD -> "Tianyi"
        MediaSourceType.CMCC_CLOUD -> "CMCC"
        MediaSourceType.UNICOM_CLOUD -> "Unicom"
        MediaSourceType.PAN123 -> "Pan123"
        MediaSourceType.ALIYUN_DRIVE -> "Aliyun"
        MediaSourceType.BAIDU_NETDISK -> "Baidu"
        MediaSourceType.PAN115 -> "Pan115"
        MediaSourceType.GUANGYAPAN -> "GuangYaPan"
        else -> null
    }
}

/** A new, unique id for a saved source. */
fun newSourceId(): String = java.util.UUID.randomUUID().toString()
