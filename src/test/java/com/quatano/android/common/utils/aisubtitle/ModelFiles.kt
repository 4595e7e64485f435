package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.data.network.HostOverrides
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The model host (hf-mirror.com) for tests: a server on 127.0.0.1 that the host overrides point at, serving the
 * assets registered with [serve] with Range support (416 for a start at or past the end). While [stall] is set a response holds after its first half.
 */
class ModelFiles : AutoCloseable {
    private val files = HashMap<String, ByteArray>()
    val ranges = CopyOnWriteArrayList<String>()
    @Volatile var stall: CountDownLatch? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val body = files[ex.requestURI.path] ?: return@createContext ex.run { sendResponseHeaders(404, -1); close() }
            val from = ex.requestHeaders.getFirst("Range")?.also { ranges += it }?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            if (from >= body.size) return@createContext ex.run { sendResponseHeaders(416, -1); close() }
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            try {
                ex.responseBody.use { out ->
                    val latch = stall
                    val half = if (latch != null) (body.size - from) / 2 else body.size - from
                    out.write(body, from, half)
                    out.flush()
                    latch?.await(10, TimeUnit.SECONDS)
                    out.write(body, from + half, body.size - from - half)
                }
            } catch (_: IOException) {
                // the client went away
            }
        }
        start()
    }

    init {
        HostOverrides.map = mapOf("hf-mirror.com" to "http://127.0.0.1:${server.address.port}")
    }

    /** Registers [id] as a model of [bytes] (512 KB of noise by default) with its own size and checksum. */
    fun serve(id: String, bytes: ByteArray = Random(7).nextBytes(512 * 1024), sha256: String = sha256Hex(bytes)): ModelAsset {
        val fileName = ModelRegistry.byId(id)?.fileName ?: "$id.bin"
        files["/test/$fileName"] = bytes
        return ModelAsset(id, ModelKind.ASR, fileName, bytes.size.toLong(), sha256, "https://hf-mirror.com/test/$fileName")
            .also { ModelRegistry.assets[id] = it }
    }

    fun release() = stall?.countDown()

    override fun close() {
        release()
        server.stop(0)
        HostOverrides.map = emptyMap()
        ModelRegistry.assets.clear()
        listOf(ModelRegistry.ASR_TINY, ModelRegistry.ASR_VAD, ModelRegistry.MT_0_6B).forEach { ModelRegistry.assets[it.id] = it }
    }
}
