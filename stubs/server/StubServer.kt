// Stand-in for the app's server: consent key exchange, WSSE-signed API, news, pictures and map layers,
// served by the JDK's HttpServer on the loopback address from the made-up files in stubs/server/data.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.cos

private data class SupportSystem(val system: String, val generation: String, val service: Boolean)
private data class SupportData(val operator: String, val systems: List<SupportSystem>)
private data class Support(val id: String, val latitude: Double, val longitude: Double, val insee: String, val operators: List<SupportData>)
private data class City(
    val insee: String, val name: String, val department_code: String,
    val latitude: Double, val longitude: Double, val shape: List<List<Double>>
)

class StubServer(private val dataDir: File) {

    companion object {
        const val API = "/api/v1/"
        val OPERATORS = listOf("ORANGE", "SFR", "BOUYGUES TELECOM", "FREE MOBILE")

        // RFC 3526 2048-bit MODP group, generator 2.
        val P = BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
                "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
                "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
                "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
                "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
                "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16
        )
        val G: BigInteger = BigInteger.valueOf(2)
        private val WSSE = Regex("""Signature UUID="([^"]*)", Signature="([^"]*)", Created="([^"]*)"""")
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val keys = ConcurrentHashMap<String, String>()
    private val shares = ConcurrentHashMap<String, JsonArray>()
    private val receivedMeasures = CopyOnWriteArrayList<Map<String, Any?>>()
    private val supports: List<Support> = read("supports.json")
    private val cities: List<City> = read("cities.json")
    private val news: JsonArray = read("news.json")
    private val sars: JsonArray = read("sar.json")
    private var server: HttpServer? = null

    /** The measures posted to `data`, in arrival order. */
    val received: List<Map<String, Any?>> get() = receivedMeasures.toList()

    val port: Int get() = server?.address?.port ?: 0

    fun start(port: Int = 18080) {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            // Requests are answered side by side: one slow or broken connection holds up no other.
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private inline fun <reified T> read(name: String): T =
        gson.fromJson(File(dataDir, name).readText(), object : TypeToken<T>() {}.type)

    private fun handle(ex: HttpExchange) {
        try {
            val rawPath = ex.requestURI.rawPath
            val parts = rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "${server!!.address.hostString}:$port")
            when {
                rawPath.startsWith(API) -> api(ex, rawPath, parts.drop(2), query, base)
                parts.size == 2 && parts[0] == "share" -> send(ex, shares[parts[1]]?.let { 200 to it })
                parts.size == 2 && parts[0] == "shapes" -> send(ex, cities.firstOrNull { "${it.insee}.geojson" == parts[1] }?.let { 200 to shape(it) })
                parts.size == 2 && parts[0] == "images" -> {
                    val file = File(File(dataDir, "images"), parts[1])
                    if (file.isFile) send(ex, 200, file.readBytes(), "image/png") else send(ex, 404, null)
                }
                else -> send(ex, 404, null)
            }
        } catch (e: Exception) {
            send(ex, 400, mapOf("error" to e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, rawPath: String, p: List<String>, q: Map<String, String>, base: String) {
        when (p.firstOrNull()) {
            "consent" -> {
                val a = BigInteger(JsonParser.parseString(body(ex)).asJsonObject["AKey"].asString)
                val b = BigInteger(2046, random).add(BigInteger.valueOf(2))
                val id = UUID.randomUUID().toString()
                keys[id] = a.modPow(b, P).toString()
                send(ex, 200, mapOf("id" to id, "key" to G.modPow(b, P).toString()))
            }
            "news" -> send(ex, 200, news.map { it.asJsonObject }.filter { forDevice(it, q["manufacturer"], q["model"]) }.map { item ->
                item.deepCopy().apply { remove("manufacturers"); remove("models") }
            })
            "geojson" -> send(ex, 200, geoJson(q["operator"], q["generation"], p.getOrNull(1) == "5g"))
            "data", "share", "supports", "reverse-geocoding", "cities", "countries", "sar" ->
                if (!signed(ex, rawPath)) send(ex, 401, null) else logged(ex, p, q, base)
            else -> send(ex, 404, null)
        }
    }

    private fun logged(ex: HttpExchange, p: List<String>, q: Map<String, String>, base: String) {
        val generation = q["generation"]
        when {
            p[0] == "data" -> {
                receivedMeasures.addAll(gson.fromJson<List<Map<String, Any?>>>(body(ex), object : TypeToken<List<Map<String, Any?>>>() {}.type))
                send(ex, 204, null)
            }
            p[0] == "share" -> {
                val id = UUID.randomUUID().toString()
                shares[id] = JsonParser.parseString(body(ex)).asJsonArray
                send(ex, 200, mapOf("url" to "$base/share/$id"))
            }
            p[0] == "supports" && p.size == 1 -> {
                val lat = q.getValue("latitude").toDouble()
                val lon = q.getValue("longitude").toDouble()
                send(ex, 200, supports.filter { it.systems(q["operator"], generation, false).isNotEmpty() }
                    .sortedBy { distance(lat, lon, it.latitude, it.longitude) }
                    .take(q["limit"]?.toInt() ?: 1)
                    .map { mapOf("id" to it.id, "latitude" to it.latitude, "longitude" to it.longitude) })
            }
            p[0] == "supports" && p.size == 2 -> send(ex, supports.firstOrNull { it.id == p[1] }?.let {
                200 to it.systems(q["operator"], generation, q["with-inactive"] == "true")
            })
            p[0] == "reverse-geocoding" -> {
                val lat = q.getValue("lat").toDouble()
                val lon = q.getValue("lon").toDouble()
                send(ex, 200, location(cities.minByOrNull { distance(lat, lon, it.latitude, it.longitude) }!!, generation, base))
            }
            p[0] == "cities" && p.size == 1 -> {
                val name = normalize(q["name"] ?: "")
                send(ex, 200, cities.filter { normalize(it.name).contains(name) && (q["includeDomTom"] != "0" || !it.department_code.startsWith("97")) }
                    .map { city ->
                        mapOf(
                            "insee" to city.insee, "name" to city.name, "department_code" to city.department_code,
                            "total_antennas" to supports.count { it.insee == city.insee && it.systems(null, generation, false).isNotEmpty() }
                        )
                    })
            }
            p[0] == "cities" && p.size == 2 -> send(ex, cities.firstOrNull { it.insee == p[1] }?.let { 200 to location(it, generation, base) })
            p[0] == "countries" && p.size == 2 -> send(ex, if (p[1].equals("fr", true)) 200 to figures(supports, generation) else null)
            p[0] == "sar" && p.size == 3 -> send(ex, sars.map { it.asJsonObject }.firstOrNull {
                it["manufacturer"].asString.equals(p[1], true) && it["model"].asString.equals(p[2], true)
            }?.let { 200 to it.deepCopy().apply { remove("manufacturer"); remove("model") } })
            else -> send(ex, 404, null)
        }
    }

    /** Checks the X-WSSE signature: SHA-512 of the encoded path, Created and the consent's shared key. */
    private fun signed(ex: HttpExchange, rawPath: String): Boolean {
        val profile = ex.requestHeaders["Authorization"].orEmpty().any { it == "WSSE profile=\"signature\"" }
        val match = ex.requestHeaders["X-WSSE"].orEmpty().mapNotNull { WSSE.matchEntire(it) }.firstOrNull() ?: return false
        val (id, signature, created) = match.destructured
        val key = keys[id] ?: return false
        val expected = MessageDigest.getInstance("SHA-512").digest((rawPath + created + key).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return profile && expected == signature
    }

    private fun forDevice(item: JsonObject, manufacturer: String?, model: String?): Boolean {
        val makers = item["manufacturers"]?.asJsonArray?.map { it.asString }.orEmpty()
        val models = item["models"]?.asJsonArray?.map { it.asString }.orEmpty()
        return (makers.isEmpty() && models.isEmpty()) ||
            makers.any { it.equals(manufacturer, true) } || models.any { it.equals(model, true) }
    }

    /** The operators' systems of this support, filtered by operator and generation when given; inactive ones on request. */
    private fun Support.systems(operator: String?, generation: String?, withInactive: Boolean): List<SupportData> =
        operators.filter { operator.isNullOrEmpty() || it.operator == operator }
            .map { op -> op.copy(systems = op.systems.filter { (generation.isNullOrEmpty() || it.generation.equals(generation, true)) && (withInactive || it.service) }) }
            .filter { it.systems.isNotEmpty() }

    private fun figures(list: List<Support>, generation: String?) = OPERATORS.map { operator ->
        val perSupport = list.map { it.systems(operator, generation, true).flatMap { op -> op.systems } }.filter { it.isNotEmpty() }
        mapOf(
            "operator" to operator,
            "in_service" to perSupport.count { systems -> systems.any { it.service } },
            "waiting" to perSupport.count { systems -> systems.none { it.service } },
            "systems" to perSupport.flatten().groupBy { it.system }.map { (system, all) ->
                mapOf(
                    "generation" to all[0].generation, "system" to system,
                    "total_active" to all.count { it.service }, "total_waiting" to all.count { !it.service }
                )
            }
        )
    }

    private fun location(city: City, generation: String?, base: String) = mapOf(
        "id" to city.insee, "latitude" to city.latitude, "longitude" to city.longitude, "name" to city.name,
        "insee" to city.insee, "shape" to "$base/shapes/${city.insee}.geojson",
        "operators" to figures(supports.filter { it.insee == city.insee }, generation)
    )

    private fun shape(city: City) = mapOf(
        "type" to "Feature", "properties" to mapOf("insee" to city.insee, "name" to city.name),
        "geometry" to mapOf("type" to "Polygon", "coordinates" to listOf(city.shape + listOf(city.shape.first())))
    )

    private fun geoJson(operator: String?, generation: String?, withInactive: Boolean) = mapOf(
        "type" to "FeatureCollection",
        "features" to supports.filter { it.systems(operator, generation, withInactive).isNotEmpty() }.map {
            mapOf(
                "type" to "Feature", "properties" to mapOf("id" to it.id),
                "geometry" to mapOf("type" to "Point", "coordinates" to listOf(it.longitude, it.latitude))
            )
        }
    )

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dx = (lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
        return dx * dx + (lat2 - lat1) * (lat2 - lat1)
    }

    private fun normalize(text: String) =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun send(ex: HttpExchange, answer: Pair<Int, Any>?) = send(ex, answer?.first ?: 404, answer?.second)

    private fun send(ex: HttpExchange, code: Int, body: Any?, type: String = "application/json; charset=utf-8") {
        val bytes = if (body == null || body is ByteArray) body as ByteArray? else gson.toJson(body).toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrNull(1) ?: "stubs/server/data"))
    server.start(args.getOrNull(0)?.toInt() ?: 18080)
    println("Stub server listening on port ${server.port}")
}
