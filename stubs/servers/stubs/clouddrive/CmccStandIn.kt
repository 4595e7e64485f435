/*
 * Stand-in for the China Mobile drive (user-njs.yun.139.com route policy, the personal-cloud file API), not the
 * real service: qryRoutePolicy answers this server's /hcy as the personal-cloud address, then file/list and
 * file/getDownloadUrl over a folder of files. One account: Basic authorization AUTH (base64 of
 * "pc:13800000000:token"); another is answered 401.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.CmccStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class CmccStandIn(root: File, port: Int = 0) : DriveStandIn(root, "/", port) {
    private fun ok(c: DriveStandIn.Call, data: JSONObject) = c.reply(200, JSONObject().put("success", true).put("data", data))

    init {
        on("/") { c ->
            if (c.header("Authorization") != "Basic $AUTH") return@on c.reply(401, "")
            val j = c.json
            when (c.path) {
                "/user/route/qryRoutePolicy" -> ok(c, JSONObject().put("routePolicyList", JSONArray()
                    .put(JSONObject(mapOf("modName" to "personal", "httpsUrl" to "$url/hcy")))))
                "/hcy/file/list" -> {
                    val list = children(j.optString("parentFileId")) ?: return@on c.reply(200, JSONObject(mapOf("success" to false, "code" to "13000010", "message" to "no such folder")))
                    ok(c, JSONObject().put("nextPageCursor", "").put("items", JSONArray(list.map { f ->
                        JSONObject(mapOf("fileId" to id(f), "name" to f.name, "type" to if (f.isDirectory) "folder" else "file", "size" to f.length()))
                    })))
                }
                "/hcy/file/getDownloadUrl" -> ok(c, JSONObject().put("url", link(file(j.optString("fileId")) ?: return@on c.reply(404, ""))))
                else -> c.reply(404, "")
            }
        }
    }

    companion object {
        /** base64("pc:13800000000:token") */
        const val AUTH = "cGM6MTM4MDAwMDAwMDA6dG9rZW4="
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::CmccStandIn)
