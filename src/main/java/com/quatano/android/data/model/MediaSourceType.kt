/*
 * Enumerates the kinds of media source, each carrying a display label, and marks which kinds count
 * as server sources.
 */
package com.quatano.android.data.model

enum class MediaSourceType(val label: String) {
    LOCAL("本地"),
    HTTP("网络"),
    SMB("SMB"),
    WEBDAV("WebDAV"),
    NFS("NFS"),
    FTP("FTP"),
    IPTV("IPTV"),
    EMBY("Emby"),
    JELLYFIN("Jellyfin"),
    PLEX("Plex"),
    FEINIU("飞牛"),
    HUAWEI_DRIVE("华为云盘"),
    ZSPACE("极空间"),
    TIANYI_CLOUD("天翼云盘"),
    CMCC_CLOUD("移动云盘"),
    UNICOM_CLOUD("联通云盘"),
    PAN123("123云盘"),
    ALIYUN_DRIVE("阿里云盘"),
    BAIDU_NETDISK("百度网盘"),
    PAN115("115网盘"),
    GUANGYAPAN("光鸭云盘");

    companion object {
        /**
         * True only for EMBY, JELLYFIN, PLEX, FEINIU and ZSPACE; every other type, including the
         * cloud drives, returns false.
         */
        fun isServerCategory(type: MediaSourceType): Boolean =
            type == EMBY || type == JELLYFIN || type == PLEX ||
                type == FEINIU || type == ZSPACE
    }
}
