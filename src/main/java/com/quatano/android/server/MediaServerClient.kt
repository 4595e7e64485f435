package com.quatano.android.server

import com.quatano.android.data.model.VideoData

/**
 * 媒体服务器客户端接口
 */
interface MediaServerClient {
    /** 连接并认证，返回 token */
    suspend fun connect(config: ServerConfig): Result<String>
    /** 获取所有媒体库 */
    suspend fun getLibraryViews(config: ServerConfig): Result<List<ServerLibrary>>
    /** 获取媒体库影片列表 */
    suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData>
    /** 获取人物影片列表 */
    suspend fun getMoviesByPerson(config: ServerConfig, personName: String, personId: String): List<VideoData>
    /** 获取服务器类型 */
    val type: MediaServerType
}
