/*
 * Stand-in for the Aliyun drive's open API (openapi.alipan.com, and the public token proxy api.alistgo.com), not the
 * real service: the code and refresh-token grants, getDriveInfo, openFile/list and openFile/getDownloadUrl over a
 * folder of files. One account: the code "ali-code" or the refresh token "ali-rt" give the access token "ali-at";
 * a call with another token is answered 401 AccessTokenInvalid.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.AliyunStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class AliyunStandIn(root: File, port: Int = 0) : DriveStandIn(root, "root", port) {
    init {
        val token = { c: DriveStandIn.Call ->
            val j = c.json
            if (j.optString("code") != CODE && j.optString("refresh_token") != REFRESH) c.reply(400, JSONObject().put("code", "InvalidCode"))
            else c.reply(200, JSONObject(mapOf("access_token" to ACCESS, "refresh_token" to REFRESH, "expires_in" to 7200, "default_drive_id" to DRIVE)))
        }
        on("/oauth/access_token", token)
        on("/alist/ali_open/token", token)
        on("/adrive/v1.0/") { c ->
            if (c.header("Authorization") != "Bearer $ACCESS") return@on c.reply(401, JSONObject().put("code", "AccessTokenInvalid"))
            val j = c.json
            when (c.path) {
                "/adrive/v1.0/user/getDriveInfo" -> c.reply(200, JSONObject().put("default_drive_id", DRIVE))
                "/adrive/v1.0/openFile/list" -> {
                    val list = children(j.optString("parent_file_id")) ?: return@on c.reply(404, JSONObject().put("code", "NotFound.File"))
                    c.reply(200, JSONObject().put("next_marker", "").put("items", JSONArray(list.map { f ->
                        JSONObject(mapOf("file_id" to id(f), "name" to f.name, "type" to if (f.isDirectory) "folder" else "file", "size" to f.length()))
                    })))
                }
                else -> c.reply(200, JSONObject().put("url", link(file(j.optString("file_id")) ?: return@on c.reply(404, ""))))
            }
        }
    }

    companion object {
        const val CODE = "ali-code"
        const val REFRESH = "ali-rt"
        const val ACCESS = "ali-at"
        const val DRIVE = "drive-1"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::AliyunStandIn)
