/*
 * Stand-in for the dispatch core, the server behind Api.kt, which is not part of this project.
 * It serves what Api.kt calls, under /api, from real state loaded from a seed file (drivers and
 * free orders), and prints a line per request and per change of state.
 * Start: mvn -q compile exec:java [-Dport=8080]
 */
package dispatch

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class Core(seed: File) {
    class Refused(val code: Int, message: String) : Exception(message)

    /** executor_id → profile, with lat, lon and online once the driver reports them. */
    val executors = LinkedHashMap<Int, JSONObject>()
    /** id → order, with status ("new" while free) and executor_id once taken. */
    val orders = LinkedHashMap<Int, JSONObject>()
    /** executor_id → the track points in the order received, each with its order_id if any. */
    val tracks = HashMap<Int, JSONArray>()
    val reports = ArrayList<JSONObject>()
    private var server: HttpServer? = null

    init {
        val s = JSONObject(seed.readText())
        s.getJSONArray("executors").forEach { executors[it.getInt("executor_id")] = it }
        s.getJSONArray("orders").forEach { orders[it.getInt("id")] = it.put("status", it.optString("status", "new")) }
    }

    /** Listens on loopback; port 0 takes a free one. Returns the port. */
    fun start(port: Int): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/api") { serve(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() = server?.stop(0)

    private fun serve(ex: HttpExchange) {
        val (code, answer) = try {
            val text = ex.requestBody.bufferedReader().readText()
            200 to route(ex.requestMethod, ex.requestURI.path.removePrefix("/api/").split("/"),
                ex.requestURI.query ?: "", if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Refused) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString())
        }
        println("${ex.requestMethod} ${ex.requestURI} → $code")
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(method: String, p: List<String>, query: String, body: JSONObject): Any = when {
        method == "GET" && p.size == 3 && p[0] == "executors" && p[1] == "by-phone" ->
            executors.values.firstOrNull { it.optString("phone") == p[2] } ?: throw Refused(404, "no executor with phone ${p[2]}")
        method == "POST" && p.size == 3 && p[0] == "executors" && p[2] == "location" -> {
            val e = executor(p[1].toInt())
            e.put("lat", body.getDouble("lat")).put("lon", body.getDouble("lon")).put("online", body.getBoolean("online"))
            println("executor ${p[1]}: ${if (e.getBoolean("online")) "on the line" else "off the line"} at ${e["lat"]}, ${e["lon"]}")
            e
        }
        method == "POST" && p.size == 3 && p[0] == "executors" && p[2] == "track" -> {
            val eid = executor(p[1].toInt()).getInt("executor_id")
            val points = body.getJSONArray("points")
            val track = tracks.getOrPut(eid) { JSONArray() }
            points.forEach { track.put(it.put("order_id", body.opt("order_id"))) }
            println("executor $eid: ${points.length()} track points, order ${body.opt("order_id")}")
            JSONObject().put("accepted", points.length())
        }
        method == "GET" && p.size == 2 && p[0] == "orders" && p[1] == "available" -> {
            val limit = Regex("limit=(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 15
            JSONArray(orders.values.filter { it.getString("status") == "new" }.take(limit))
        }
        method == "GET" && p.size == 2 && p[0] == "orders" -> order(p[1].toInt())
        method == "POST" && p.size == 3 && p[0] == "orders" && p[2] == "assign" -> {
            val o = order(p[1].toInt())
            val eid = executor(body.getInt("executor_id")).getInt("executor_id")
            if (o.has("executor_id")) throw Refused(409, "order ${p[1]} is held by ${o["executor_id"]}")
            o.put("executor_id", eid).put("status", "assigned")
            println("order ${p[1]}: assigned to $eid")
            o
        }
        method == "POST" && p.size == 4 && p[0] == "orders" && p[2] == "transition" -> {
            val o = order(p[1].toInt())
            if (o.opt("executor_id") != body.opt("actor_id")) throw Refused(403, "order ${p[1]} is not held by ${body.opt("actor_id")}")
            val next = mapOf("assigned" to "enroute", "enroute" to "onboard", "onboard" to "done")[o.getString("status")]
            if (p[3] != next) throw Refused(409, "order ${p[1]} can't go from ${o["status"]} to ${p[3]}")
            o.put("status", next)
            println("order ${p[1]}: $next")
            o
        }
        method == "POST" && p == listOf("reports") -> {
            reports.add(body)
            println("report from ${body.opt("phone")}: ${body.opt("message")}")
            JSONObject().put("ok", true)
        }
        else -> throw Refused(404, "no route $method ${p.joinToString("/")}")
    }

    private fun executor(id: Int) = executors[id] ?: throw Refused(404, "no executor $id")

    private fun order(id: Int) = orders[id] ?: throw Refused(404, "no order $id")

    private fun JSONArray.forEach(action: (JSONObject) -> Unit) {
        for (i in 0 until length()) action(getJSONObject(i))
    }
}

fun main() {
    val port = Core(File("stubs/dispatch/seed.json")).start(System.getProperty("port", "8080").toInt())
    println("dispatch core stand-in on http://127.0.0.1:$port/api")
}
