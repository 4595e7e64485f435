/*
 * Stand-in for the app's own backend (the server that AppPreferences.serverBaseUrl names), one small HTTP server on
 * 127.0.0.1 with one handler per area:
 * - Sign-in, /api/auth/...: a plain stand-in. It keeps accounts in memory, issues random access/refresh token pairs and
 *   hands out 6-digit email codes; nothing is mailed: each code is printed and kept in Auth.codes, where a test reads it.
 * - Billing, /api/pay/...: a plain stand-in that answers unpaid. It lists its plans and pay channels and creates orders
 *   with a placeholder QR image (a pattern, not a payable code); an order's status stays "pending" and is never paid.
 * - Subtitle cloud, /api/subtitles/...: SubtitleCloud over the folder given as the second argument.
 * - Scraping (/api/scrape, /api/tmdb/) and poster images (/t/p/): Scrape beside this file.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.backend.BackendKt -Dexec.args="13999 [subtitle-folder]"
 * and set the app's server address (serverBaseUrl) to http://127.0.0.1:13999.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Backend(port: Int = 0, subtitles: File? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val pay: Pay = Pay { token -> auth.signedIn(token) }
    val auth: Auth = Auth(pay)
    val scrape = Scrape { token -> auth.signedIn(token) }

    init {
        server.createContext("/api/auth/") { ex -> serve(ex, auth::handle) }
        server.createContext("/api/pay/") { ex -> serve(ex, pay::handle) }
        if (subtitles != null) server.createContext("/api/subtitles/", SubtitleCloud(subtitles))
        server.createContext("/api/scrape", scrape)
        server.createContext("/api/tmdb/", scrape)
        server.createContext("/t/p/", scrape)
        server.start()
    }

    override fun close() = server.stop(0)
}

/** One request: its method, path, Bearer token and JSON body. */
class Call(val method: String, val path: String, val bearer: String, val body: JsonObject) {
    fun str(key: String) = body[key]?.jsonPrimitive?.contentOrNull.orEmpty()
}

class Reply(val code: Int, val body: JsonObject)

fun json(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to element(v) })

fun failure(code: Int, text: String) = Reply(code, json("error" to text))

private fun element(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::element))
    else -> JsonPrimitive(v.toString())
}

private fun serve(ex: HttpExchange, handler: (Call) -> Reply) {
    val reply = try {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        handler(Call(ex.requestMethod, ex.requestURI.path, bearer, body))
    } catch (e: Exception) {
        failure(400, "bad request: ${e.message}")
    }
    val bytes = reply.body.toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(reply.code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

class Account(val id: Long, val username: String, var password: String, val email: String) {
    var plan = "free"
    var planExpires = 0L
    var scrapeUsed = 0
    val createdAt = System.currentTimeMillis()
}

/** Sign-in: accounts, token pairs and email codes, all in memory. */
class Auth(private val pay: Pay, private val scrapeLimit: Int = 50) {
    val accounts = ConcurrentHashMap<Long, Account>()
    /** The last code sent to each email address. */
    val codes = ConcurrentHashMap<String, String>()
    private val access = ConcurrentHashMap<String, Account>()
    private val refresh = ConcurrentHashMap<String, Account>()
    private val random = SecureRandom()

    fun signedIn(token: String): Account? = access[token]

    /** Lets every access token run out, as time does; refresh tokens stay good. */
    fun expireAccessTokens() = access.clear()

    @Synchronized
    fun handle(c: Call): Reply = when (c.path.removePrefix("/api/auth/")) {
        "register" -> when {
            c.str("username").isBlank() || c.str("password").isBlank() -> failure(400, "username and password are required")
            find(c.str("username")) != null || find(c.str("email")) != null -> failure(409, "username or email already taken")
            else -> session(create(c.str("username"), c.str("password"), c.str("email")), 201)
        }
        "login" -> find(c.str("username"))?.takeIf { it.password.isNotEmpty() && it.password == c.str("password") }?.let { session(it) }
            ?: failure(401, "wrong username or password")
        "email/code" -> sendCode(c.str("email"))
        "password/forgot" -> if (find(c.str("email")) == null) failure(404, "no account with this email") else sendCode(c.str("email"))
        // An email that has no account yet gets one.
        "email/login" -> wrongCode(c) ?: session(find(c.str("email")) ?: create(c.str("email"), "", c.str("email")))
        "password/reset" -> wrongCode(c) ?: find(c.str("email"))?.let { revoke(it); it.password = c.str("newPassword"); session(it) }
            ?: failure(404, "no account with this email")
        "me" -> access[c.bearer]?.let { a ->
            Reply(200, json("user" to user(a), "quota" to quota(a), "channels" to pay.channels(), "plans" to pay.plans()))
        } ?: failure(401, "token expired")
        "refresh" -> refresh.remove(c.str("refreshToken"))?.let { session(it) } ?: failure(401, "refresh token refused")
        "logout" -> { refresh.remove(c.str("refreshToken")); access.remove(c.bearer); Reply(200, json()) }
        "password" -> when (val a = access[c.bearer]) {
            null -> failure(401, "token expired")
            else -> if (a.password != c.str("oldPassword")) failure(400, "wrong old password")
                else { a.password = c.str("newPassword"); revoke(a); Reply(200, json()) }
        }
        else -> failure(404, "no such call")
    }

    private fun find(name: String) = accounts.values.find { name.isNotBlank() && (it.username == name || it.email == name) }

    private fun create(username: String, password: String, email: String) =
        Account(accounts.size + 1L, username, password, email).also { accounts[it.id] = it }

    private fun sendCode(email: String): Reply {
        if (!email.contains('@')) return failure(400, "bad email address")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[backend] email code for $email: $code")
        return Reply(200, json())
    }

    /** A failure unless the body's code is the one last sent to its email; a code is good once. */
    private fun wrongCode(c: Call): Reply? =
        if (c.str("code").isNotEmpty() && codes.remove(c.str("email"), c.str("code"))) null else failure(400, "wrong or used code")

    private fun revoke(a: Account) {
        access.values.removeIf { it === a }
        refresh.values.removeIf { it === a }
    }

    private fun session(a: Account, code: Int = 200): Reply {
        val pair = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        access[pair.first] = a
        refresh[pair.second] = a
        return Reply(code, json("accessToken" to pair.first, "refreshToken" to pair.second, "user" to user(a)))
    }

    private fun quota(a: Account) = json(
        "scrape" to json("used" to a.scrapeUsed, "limit" to scrapeLimit, "resetAt" to (System.currentTimeMillis() / 86_400_000 + 1) * 86_400_000),
        "tier" to a.plan,
    )

    private fun user(a: Account) = json(
        "id" to a.id, "username" to a.username, "email" to a.email, "plan" to a.plan, "planExpires" to a.planExpires,
        "status" to "active", "createdAt" to a.createdAt, "quota" to quota(a),
    )
}

class Plan(val id: String, val name: String, val days: Int, val priceCents: Int)

class Order(val id: Long, val orderNo: String, val account: Account, val plan: Plan, val channel: String) {
    val status = "pending"
}

/** Billing that answers unpaid: orders are made and queried, and none of them is ever paid. */
class Pay(private val signedIn: (String) -> Account?) {
    val planList = listOf(Plan("month", "Monthly", 30, 1500), Plan("year", "Yearly", 365, 12800))
    val channelOn = mapOf("wechat" to true, "alipay" to true, "huawei" to false, "vivo" to false)
    /** Orders by the client's credential, so a request sent again gets the same order. */
    val orders = ConcurrentHashMap<String, Order>()

    fun plans() = planList.map { json("id" to it.id, "name" to it.name, "days" to it.days, "priceCents" to it.priceCents) }

    fun channels() = json(*channelOn.toList().toTypedArray())

    @Synchronized
    fun handle(c: Call): Reply {
        val a = signedIn(c.bearer) ?: return failure(401, "token expired")
        val path = c.path.removePrefix("/api/pay/")
        if (path == "plans") return Reply(200, json("plans" to plans(), "channels" to channels()))
        if (path == "order" && c.method == "POST") {
            val plan = planList.find { it.id == c.str("planId") } ?: return failure(404, "no such plan")
            if (channelOn[c.str("channel")] != true) return failure(409, "CHANNEL_NOT_ENABLED")
            val order = orders.getOrPut(c.str("credential").ifBlank { UUID.randomUUID().toString() }) {
                Order(orders.size + 1L, "SI%08d".format(orders.size + 1), a, plan, c.str("channel"))
            }
            return Reply(201, json("orderId" to order.id, "orderNo" to order.orderNo, "pay" to json("qrImage" to qrImage(order.orderNo))))
        }
        val id = Regex("order/(\\d+)(/query)?").matchEntire(path)?.groupValues?.get(1)?.toLong()
        val order = orders.values.find { it.id == id && it.account === a } ?: return failure(404, "no such order")
        return Reply(200, json("orderId" to order.id, "status" to order.status))
    }

    /** A PNG data URL of a 16x16 black-and-white pattern from the order number's hash: it shows, and pays nothing. */
    private fun qrImage(text: String): String {
        val bits = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        val img = BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 160) for (x in 0 until 160) {
            val cx = x / 8 - 2
            val cy = y / 8 - 2
            val i = cy * 16 + cx
            val dark = cx in 0..15 && cy in 0..15 && (bits[i / 8].toInt() shr (i % 8) and 1) == 1
            img.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 13999
    Backend(port, args.getOrNull(1)?.let(::File))
    println("Backend stand-in on http://127.0.0.1:$port: sign-in (email codes are printed here), billing (never paid), scraping")
    Thread.currentThread().join()
}
