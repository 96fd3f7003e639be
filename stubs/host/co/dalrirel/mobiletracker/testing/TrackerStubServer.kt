// Stand-in for the tracker server and for the Overpass API (see README): a small HTTPS server on
// this machine that does their part for real, checks what it is sent, and keeps it for tests to read.
package co.dalrirel.mobiletracker.testing

import android.location.Location
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves HTTPS on localhost, routing the android.php, img.php, /api/mobile/ and Overpass
 * interpreter paths to handlers that answer malformed input with an error text and otherwise
 * record it in the public thread-safe collections for tests to read. One self-signed certificate
 * is shared by every instance, and close stops the server and then undoes the client trust set up
 * at construction.
 */
class TrackerStubServer(port: Int = 0) : AutoCloseable {
    /** A road near which Overpass answers a way with this maxspeed tag. */
    class Road(val lat: Double, val lng: Double, val maxspeed: String)

    class ChatMessage(val id: Long, val dt: String, val side: String, val text: String, val source: String)

    private val server = tls.server(port)
    private val undoTrust = tls.trustForClients()
    private val nextId = AtomicLong(1)

    /** Accepted android.php requests (query and form fields), in order. */
    val received = CopyOnWriteArrayList<Map<String, String>>()
    /** Uploaded JPEGs by IMEI. */
    val images = ConcurrentHashMap<String, ByteArray>()
    /** Accepted /api/mobile posts: path and JSON body. */
    val apiPosts = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val chats = ConcurrentHashMap<String, MutableList<ChatMessage>>()
    @Volatile var roads: List<Road> = emptyList()
    /** When set, a request that carries api_key must carry this one. */
    @Volatile var apiKey: String? = null

    val url: String get() = "https://localhost:${server.address.port}"

    init {
        server.createContext("/server/http/android.php") { ex -> reply(ex, 200, android(fields(ex))) }
        server.createContext("/server/http/img.php") { ex -> reply(ex, 200, image(fields(ex), ex.requestBody.readBytes())) }
        server.createContext("/api/mobile/") { ex ->
            val answer = api(ex.requestURI.path, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            reply(ex, if (answer.getString("status") == "ok") 200 else 400, answer.toString())
        }
        server.createContext("/api/interpreter") { ex -> reply(ex, 200, overpass(fields(ex)["data"].orEmpty())) }
        server.start()
    }

    fun addChat(imei: String, side: String, text: String) {
        val dt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        chats.getOrPut(imei) { CopyOnWriteArrayList() } += ChatMessage(nextId.getAndIncrement(), dt, side, text, if (side == "device") "mobile" else "web")
    }

    private fun android(f: Map<String, String>): String {
        val imei = f["imei"].orEmpty()
        val error = when {
            imei.isBlank() -> "missing imei"
            f["api_key"] != null && apiKey != null && f["api_key"] != apiKey -> "invalid api key"
            f["event"] != null && f["event"] != "sos" -> "bad event"
            f["op"] == "gpsok" && !Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""").matches(f["dt"].orEmpty()) -> "bad dt"
            f["op"] == "gpsok" && (f["lat"]?.toDoubleOrNull() == null || f["lng"]?.toDoubleOrNull() == null) -> "bad position"
            f["op"] == "chat_send" && f["msg"].isNullOrBlank() -> "empty message"
            f["op"] !in setOf("gpsok", "gpsno", "chat_load", "chat_send", "chat_clear") -> "unknown op"
            else -> null
        }
        if (error != null) return "ERROR: $error"
        received += f
        return when (f["op"]) {
            "chat_load" -> JSONArray(chats[imei].orEmpty().map {
                JSONObject().put("id", it.id).put("dt", it.dt).put("side", it.side).put("text", it.text)
                    .put("status", 0).put("source", it.source)
            }).toString()
            "chat_send" -> { addChat(imei, "device", f.getValue("msg")); "OK" }
            "chat_clear" -> { chats.remove(imei); "OK" }
            else -> "OK"
        }
    }

    private fun image(f: Map<String, String>, body: ByteArray): String {
        if (f["op"] != "img" || f["imei"].isNullOrBlank()) return "ERROR: missing op or imei"
        if (body.size < 4 || body[0] != 0xFF.toByte() || body[1] != 0xD8.toByte()) return "ERROR: not a jpeg"
        images[f.getValue("imei")] = body
        return "OK"
    }

    private fun api(path: String, body: String): JSONObject {
        val json = runCatching { JSONObject(body) }.getOrNull()
        val error = when {
            path !in setOf("/api/mobile/location", "/api/mobile/sos") -> "unknown path"
            json == null -> "body is not JSON"
            json.optString("imei").isBlank() -> "missing imei"
            json.optDouble("latitude", 999.0) !in -90.0..90.0 || json.optDouble("longitude", 999.0) !in -180.0..180.0 -> "bad position"
            json.optString("provider").isBlank() || json.optLong("timestamp") <= 0L -> "missing provider or timestamp"
            else -> null
        }
        if (error != null) return JSONObject().put("status", "error").put("message", error)
        apiPosts += path to json!!
        return JSONObject().put("status", "ok").put("message", "stored ${path.substringAfterLast('/')}")
    }

    // Answers "way(around:R,lat,lng)[highway][maxspeed]" with the given roads within R meters.
    private fun overpass(query: String): String {
        // A query without an around clause gets an empty element list, whatever else it asks for.
        val m = Regex("""around:([\d.]+),(-?[\d.]+),(-?[\d.]+)""").find(query) ?: return """{"elements":[]}"""
        val (radius, lat, lng) = m.destructured
        // Real Overpass gives each way its own OpenStreetMap id and tags; here ids are list
        // positions counting from 1, and every match is tagged highway primary with the road's
        // maxspeed.
        val elements = roads.filter {
            val d = FloatArray(1)
            Location.distanceBetween(lat.toDouble(), lng.toDouble(), it.lat, it.lng, d)
            d[0] <= radius.toDouble()
        }.mapIndexed { i, road ->
            JSONObject().put("type", "way").put("id", i + 1)
                .put("tags", JSONObject().put("highway", "primary").put("maxspeed", road.maxspeed))
        }
        return JSONObject().put("elements", JSONArray(elements)).toString()
    }

    private fun fields(ex: HttpExchange): Map<String, String> {
        val form = if (ex.requestHeaders.getFirst("Content-Type") == "application/x-www-form-urlencoded") {
            ex.requestBody.readBytes().toString(Charsets.UTF_8)
        } else ""
        return listOfNotNull(ex.requestURI.rawQuery, form).flatMap { it.split("&") }.filter { it.isNotEmpty() }
            .associate { pair ->
                val (k, v) = (pair.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        // One certificate serves every server a test starts.
        private val tls by lazy { SelfSignedTls("localhost", "overpass-api.de") }
    }

    override fun close() {
        server.stop(0)
        undoTrust()
    }
}
