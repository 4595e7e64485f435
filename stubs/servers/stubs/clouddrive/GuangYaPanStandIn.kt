/*
 * Stand-in for the GuangYaPan drive (account.guangyapan.com sign-in, api.guangyapan.com files), not the real
 * service: SMS sign-in answered in order (captcha token, verification id, code "123456" checked, sign-in), the
 * refresh-token grant, the file list (by page and page size) and the download link over a folder of files. One
 * account: access token "gy-at", refresh token "gy-rt"; an API call with another token is answered 401.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.GuangYaPanStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class GuangYaPanStandIn(root: File, port: Int = 0) : DriveStandIn(root, "", port) {
    private fun fail(c: DriveStandIn.Call, why: String) = c.reply(200, JSONObject().put("error", why).put("error_desc", why))
    private val tokens = JSONObject(mapOf("access_token" to ACCESS, "refresh_token" to REFRESH))

    init {
        on("/v1/shield/captcha/init") { c -> c.reply(200, JSONObject().put("captcha_token", "cap-1")) }
        on("/v1/auth/verification") { c ->
            val j = c.json
            when (c.path) {
                "/v1/auth/verification" -> if (c.header("X-Captcha-Token") != "cap-1") fail(c, "captcha_invalid") else c.reply(200, JSONObject().put("verification_id", "vid-1"))
                else -> if (j.optString("verification_id") != "vid-1" || j.optString("verification_code") != SMS_CODE) fail(c, "invalid_code")
                    else c.reply(200, JSONObject().put("verification_token", "vtok-1"))
            }
        }
        on("/v1/auth/signin") { c -> if (c.json.optString("verification_token") != "vtok-1") fail(c, "invalid_token") else c.reply(200, tokens) }
        on("/v1/auth/token") { c -> if (c.json.optString("refresh_token") != REFRESH) fail(c, "invalid_grant") else c.reply(200, tokens) }
        on("/userres/v1/file/get_file_list") { c ->
            if (c.header("Authorization") != "Bearer $ACCESS") return@on c.reply(401, "")
            val size = c.json.optInt("pageSize", 100)
            val list = children(c.json.optString("parentId")).orEmpty().drop(c.json.optInt("page") * size).take(size)
            c.reply(200, JSONObject().put("data", JSONObject().put("list", JSONArray(list.map { f ->
                JSONObject(mapOf("file_id" to id(f), "file_name" to f.name, "res_type" to if (f.isDirectory) 2 else 1, "file_size" to f.length()))
            }))))
        }
        on("/nd.bizuserres.s/v1/get_res_download_url") { c ->
            if (c.header("Authorization") != "Bearer $ACCESS") return@on c.reply(401, "")
            c.reply(200, JSONObject().put("data", JSONObject().put("signed_url", link(file(c.json.optString("fileId")) ?: return@on c.reply(404, "")))))
        }
    }

    companion object {
        const val SMS_CODE = "123456"
        const val ACCESS = "gy-at"
        const val REFRESH = "gy-rt"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::GuangYaPanStandIn)
