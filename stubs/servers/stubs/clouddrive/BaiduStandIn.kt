/*
 * Stand-in for the Baidu drive's open platform (openapi.baidu.com OAuth token, pan.baidu.com xpan), not the real
 * service: the code and refresh-token grants, uinfo, the file list (folders by path) and filemetas with dlink, over
 * a folder of files. One account: the code "bd-code" or the refresh token "bd-rt" give the access token "bd-at".
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.BaiduStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class BaiduStandIn(root: File, port: Int = 0) : DriveStandIn(root, "/", port) {
    private fun path(f: File) = "/" + f.relativeTo(root).path
    private fun meta(f: File) = JSONObject(mapOf("server_filename" to f.name, "path" to path(f), "fs_id" to id(f).toLong(),
        "isdir" to if (f.isDirectory) 1 else 0, "size" to f.length(), "dlink" to link(f)))

    init {
        on("/oauth/2.0/token") { c ->
            val f = c.form
            if (f["code"] != CODE && f["refresh_token"] != REFRESH) return@on c.reply(400, JSONObject().put("error", "invalid_grant").put("error_description", "bad code"))
            c.reply(200, JSONObject(mapOf("access_token" to ACCESS, "refresh_token" to REFRESH, "expires_in" to 2592000)))
        }
        on("/rest/2.0/xpan/") { c ->
            if (c.query["access_token"] != ACCESS) return@on c.reply(200, JSONObject().put("errno", -6).put("errmsg", "access token invalid"))
            when (c.query["method"]) {
                "uinfo" -> c.reply(200, JSONObject().put("errno", 0).put("baidu_name", "bd-user"))
                "list" -> {
                    val rel = c.query["dir"].orEmpty().trim('/')
                    val list = children(if (rel.isEmpty()) "/" else id(File(root, rel))) ?: return@on c.reply(200, JSONObject().put("errno", -9))
                    c.reply(200, JSONObject().put("errno", 0).put("list", JSONArray(list.map(::meta))))
                }
                else -> {
                    val ids = JSONArray(c.query["fsids"].orEmpty())
                    c.reply(200, JSONObject().put("errno", 0).put("list", JSONArray((0 until ids.length()).mapNotNull { file(ids.get(it).toString()) }.map(::meta))))
                }
            }
        }
    }

    companion object {
        const val CODE = "bd-code"
        const val REFRESH = "bd-rt"
        const val ACCESS = "bd-at"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::BaiduStandIn)
