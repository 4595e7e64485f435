/*
 * Stand-in for the 115 drive's web API (qrcodeapi/passportapi/webapi.115.com), not the real service: QR sign-in
 * (token, image, status polls answered 0, 1, then 2 = confirmed, cookie), the files listing and the download link,
 * over a folder of files. One account; the cookie it hands out is UID=u115; CID=c115; SEID=s115.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.Pan115StandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class Pan115StandIn(root: File, port: Int = 0) : DriveStandIn(root, "0", port) {
    private var polls = 0

    init {
        on("/api/1.0/web/1.0/token/") { c -> polls = 0; c.reply(200, JSONObject().put("state", 1).put("data", JSONObject(mapOf("uid" to UID, "time" to "1700000000", "sign" to "qr-sign")))) }
        on("/api/1.0/mac/1.0/qrcode") { c -> c.reply(200, "QR ${c.query["uid"]}".toByteArray(), "image/png") }
        on("/get/status/") { c -> c.reply(200, JSONObject().put("state", 1).put("data", JSONObject().put("status", minOf(polls++, 2)))) }
        on("/app/1.0/") { c ->
            if (c.form["account"] != UID || polls < 3) return@on c.reply(200, JSONObject().put("state", 0).put("error", "not confirmed"))
            c.reply(200, JSONObject().put("state", 1).put("data", JSONObject().put("cookie", JSONObject(mapOf("UID" to "u115", "CID" to "c115", "SEID" to "s115")))))
        }
        on("/files") { c ->
            if (c.header("Cookie") != COOKIE) return@on c.reply(401, "")
            if (c.path == "/files/download") {
                val f = file(c.query["pickcode"].orEmpty().removePrefix("pc")) ?: return@on c.reply(200, JSONObject().put("state", false))
                return@on c.reply(200, JSONObject().put("state", true).put("data", JSONObject().put("url", link(f))))
            }
            val all = children(c.query["cid"].orEmpty()) ?: return@on c.reply(200, JSONObject().put("state", false).put("error", "no such folder"))
            val offset = c.query["offset"]?.toInt() ?: 0
            val page = all.drop(offset).take(c.query["limit"]?.toInt() ?: 1150).map { f ->
                if (f.isDirectory) JSONObject(mapOf("n" to f.name, "fid" to id(f), "ico" to "folder"))
                else JSONObject(mapOf("n" to f.name, "fid" to id(f), "pc" to "pc${id(f)}", "s" to f.length()))
            }
            c.reply(200, JSONObject().put("state", true).put("count", all.size).put("data", JSONArray(page)))
        }
    }

    companion object {
        const val UID = "qr-uid"
        const val COOKIE = "UID=u115; CID=c115; SEID=s115"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::Pan115StandIn)
