/*
 * Stand-in for the Tianyi drive's web API (cloud.189.cn), not the real service: listFiles, the user brief info and
 * the portal file info over a folder of files. One account; its login cookie is COOKIE_LOGIN_USER=ty-session, and
 * a call without it is answered res_code UserNotLogin. Download links are given as plain http on
 * download.cloud.189.cn (the client turns them into https; hostOverrides points that host here too).
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.TianyiStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class TianyiStandIn(root: File, port: Int = 0) : DriveStandIn(root, "-11", port) {
    init {
        on("/") { c ->
            if (c.header("Cookie").split(';').none { it.trim() == COOKIE }) {
                return@on c.reply(200, JSONObject().put("res_code", "UserNotLogin").put("res_message", "user not logged in"))
            }
            when (c.path) {
                "/api/open/file/listFiles.action" -> {
                    val list = children(c.query["folderId"].orEmpty()) ?: return@on c.reply(200, JSONObject().put("res_code", "FileNotFound"))
                    val (dirs, files) = list.partition { it.isDirectory }
                    c.reply(200, JSONObject().put("res_code", 0).put("fileListAO", JSONObject()
                        .put("folderList", JSONArray(dirs.map { JSONObject(mapOf("id" to id(it), "name" to it.name)) }))
                        .put("fileList", JSONArray(files.map { JSONObject(mapOf("id" to id(it), "name" to it.name, "size" to it.length())) }))))
                }
                "/v2/getUserBriefInfo.action" -> c.reply(200, JSONObject(mapOf("res_code" to 0, "sessionKey" to "sk-1", "account" to "user@189.cn")))
                "/api/portal/getFileInfo.action" -> {
                    val f = file(c.query["fileId"].orEmpty())?.takeIf { it.isFile } ?: return@on c.reply(200, JSONObject().put("res_code", "FileNotFound"))
                    c.reply(200, JSONObject(mapOf("res_code" to 0, "fileSize" to f.length(), "fileDownloadUrl" to "http://$DOWNLOAD_HOST/dl/${id(f)}")))
                }
                else -> c.reply(404, "")
            }
        }
    }

    companion object {
        const val COOKIE = "COOKIE_LOGIN_USER=ty-session"
        const val DOWNLOAD_HOST = "download.cloud.189.cn"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::TianyiStandIn)
