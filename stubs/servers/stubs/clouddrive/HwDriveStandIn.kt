/*
 * Stand-in for the Huawei drive (oauth-login.cloud.huawei.com OAuth, driveapis.cloud.huawei.com.cn Drive Kit REST),
 * not the real service: the authorize page redirects at once to redirect_uri with the code "hw-code"; the code and
 * refresh-token grants; files.list by parent folder and file content with Range, over a folder of files. One
 * account: access token "hw-at", refresh token "hw-rt"; another access token is answered 401.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.clouddrive.HwDriveStandInKt -Dexec.args="<folder> [port]"
 */
package stubs.clouddrive

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class HwDriveStandIn(root: File, port: Int = 0) : DriveStandIn(root, "root", port) {
    init {
        on("/oauth2/v3/authorize") { c ->
            c.ex.responseHeaders.add("Location", "${c.query["redirect_uri"]}?code=$CODE&state=${c.query["state"]}")
            c.reply(302, "")
        }
        on("/oauth2/v3/token") { c ->
            val f = c.form
            if (f["code"] != CODE && f["refresh_token"] != REFRESH) return@on c.reply(400, JSONObject().put("error", 1101).put("error_description", "invalid code"))
            c.reply(200, JSONObject(mapOf("access_token" to ACCESS, "refresh_token" to REFRESH, "expires_in" to 3600)))
        }
        on("/drive/v1/files") { c ->
            if (c.header("Authorization") != "Bearer $ACCESS") return@on c.reply(401, "")
            if (c.query["form"] == "content") return@on sendFile(c, file(c.path.substringAfterLast('/')))
            val parent = Regex("'(.*)' in parentFolder").find(c.query["queryParam"].orEmpty())?.groupValues?.get(1).orEmpty()
            val list = children(parent) ?: return@on c.reply(404, "")
            c.reply(200, JSONObject().put("files", JSONArray(list.map { f ->
                JSONObject(mapOf("id" to id(f), "fileName" to f.name, "size" to f.length(),
                    "mimeType" to if (f.isDirectory) "application/vnd.huawei-apps.folder" else "video/x-matroska"))
            })))
        }
    }

    companion object {
        const val CODE = "hw-code"
        const val ACCESS = "hw-at"
        const val REFRESH = "hw-rt"
    }
}

fun main(args: Array<String>) = DriveStandIn.run(args, ::HwDriveStandIn)
