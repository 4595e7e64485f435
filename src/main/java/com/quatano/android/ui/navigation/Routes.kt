/*
 * Holds the navigation route patterns and the helpers that build concrete routes from them.
 * Patterns with braces are templates for the navigation graph, and each builder fills in one of
 * them. Free-text parts (list name, person name and id, IPTV source URL) are URI-encoded so a
 * slash or question mark cannot break the path. Video ids are inserted as given.
 */
package com.quatano.android.ui.navigation

import android.net.Uri

/**
 * 路由常量
 */
object Routes {
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val PLAYER = "player/{videoId}"

    /**
     * 视频列表路由（按 source id 筛选）。
     * `name` 用于展示标题，由 [videoList] 负责编码。
     */
    const val VIDEO_LIST = "video_list/{sourceId}?name={name}"

    /**
     * IPTV 子页路由：显示某个源下的所有频道。
     * `sourceUrl` 由 [iptvChannel] 负责编码。
     */
    const val IPTV_CHANNEL = "iptv_channel/{sourceUrl}"

    /** IPTV 源管理路由 */
    const val IPTV_SOURCE = "iptv"
    const val EMBY = "emby"
    const val DOWNLOADS = "downloads"
    /** 媒体库管理路由 */
    const val MEDIA_LIB = "media_lib"
    /** 登录路由 */
    const val LOGIN = "login"
    const val PURCHASE = "purchase"
    /** 视频详情路由 */
    const val VIDEO_DETAIL = "detail/{videoId}"
    /** 视频轨道详情路由 */
    const val VIDEO_TRACK_DETAIL = "video_track_detail"
    const val PERSON_DETAIL = "person/{personName}?personId={personId}"

    /**
     * An empty name still yields "video_list/x?name=", which matches the optional name query in
     * VIDEO_LIST.
     */
    fun videoList(sourceId: String, name: String = ""): String =
        "video_list/$sourceId?name=${Uri.encode(name)}"

    fun videoDetail(videoId: String): String = "detail/$videoId"
    fun player(videoId: String): String = "player/$videoId"
    /**
     * A blank or whitespace-only name becomes "未知" before encoding, so the path segment is never
     * empty.
     */
    fun personDetail(personName: String, personId: String): String =
        "person/${Uri.encode(personName.ifBlank { "未知" })}?personId=${Uri.encode(personId)}"
    fun iptvChannel(sourceUrl: String): String = "iptv_channel/${Uri.encode(sourceUrl)}"
}
