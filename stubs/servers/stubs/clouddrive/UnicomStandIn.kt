/*
 * Stand-in for the China Unicom drive API (panservice.mail.wo.cn), not the real service: the token refresh, the
 * file list and the download link that ChinaUnicomCloudService sends, over a folder of files. One account: access
 * token "wo-at", refresh token "wo-rt"; a call with another access token is answered 401.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.UnicomStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class UnicomStandIn(root: File, port: Int = 0) : DriveStandIn(root, "", port) {
    private fun ok(c: DriveStandIn.Call, data: JSONObject) = c.reply(200, JSONObject().put("code", 0).put("data", data))

    init {
        on("/api/auth/refresh") { c ->
            if (c.json.optString("refreshToken") != REFRESH) c.reply(200, JSONObject().put("code", 1).put("message", "refresh token expired"))
            else ok(c, JSONObject(mapOf("accessToken" to ACCESS, "refreshToken" to REFRESH)))
        }
        on("/api/file/") { c ->
            if (c.header("Authorization") != "Bearer $ACCESS") return@on c.reply(401, "")
            val j = c.json
            if (c.path == "/api/file/download") return@on ok(c, JSONObject().put("url", link(file(j.optString("fileId")) ?: return@on c.reply(404, ""))))
            val list = children(j.optString("parentId")) ?: return@on c.reply(200, JSONObject().put("code", 404).put("message", "no such folder"))
            ok(c, JSONObject().put("hasMore", false).put("files", JSONArray(list.map { f ->
                JSONObject(mapOf("id" to id(f), "name" to f.name, "type" to if (f.isDirectory) "folder" else "file", "size" to f.length()))
            })))
        }
    }

    companion object {
        const val ACCESS = "wo-at"
        const val REFRESH = "wo-rt"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::UnicomStandIn)
