/*
 * Stand-in for the 123 drive's API (api.123278.com/b), not the real service: the file listing, file info and
 * download-info calls over a folder of files. Sign-in is a web page there; here one account whose access token is
 * "tok123". A wrong token is answered as the service does, with code 401 in the body.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.Pan123StandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class Pan123StandIn(root: File, port: Int = 0) : DriveStandIn(root, "0", port) {
    private fun ok(c: DriveStandIn.Call, data: Any) = c.reply(200, JSONObject().put("code", 0).put("data", data))

    init {
        on("/b/api/file/") { c ->
            if (c.header("Authorization") != TOKEN) return@on c.reply(200, JSONObject().put("code", 401).put("message", "token is expired"))
            when (c.path) {
                "/b/api/file/list/new" -> {
                    val list = children(c.query["parentFileId"].orEmpty()) ?: return@on c.reply(200, JSONObject().put("code", 404).put("message", "no such folder"))
                    ok(c, JSONObject().put("Next", "-1").put("InfoList", JSONArray(list.map { f ->
                        JSONObject(mapOf("FileId" to id(f).toLong(), "FileName" to f.name, "Type" to if (f.isDirectory) 1 else 0, "Size" to f.length()))
                    })))
                }
                "/b/api/file/info" -> {
                    val f = file(c.json.getJSONArray("fileIdList").getJSONObject(0).get("FileId").toString())!!
                    ok(c, JSONObject().put("infoList", JSONArray().put(JSONObject(mapOf("Etag" to "etag${id(f)}", "S3KeyFlag" to "k", "FileName" to f.name, "Size" to f.length())))))
                }
                else -> ok(c, JSONObject().put("DownloadURL", link(file(c.json.optString("Etag").removePrefix("etag"))!!)))
            }
        }
    }

    companion object {
        const val TOKEN = "tok123"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::Pan123StandIn)
