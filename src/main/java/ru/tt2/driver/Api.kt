/*
 * Sends an executor's requests to a core HTTP service over one shared OkHttp client and returns
 * the replies as JSON. Every request goes through req, which adds the base URL and the role
 * header, then through call, which runs it synchronously, raises ApiError on a non-2xx status and
 * turns the reply body into a JSONObject. The domain methods only build a path and payload and
 * pick a field from that object. The calls block the calling thread, so Android callers must run
 * them off the main thread.
 */
package ru.tt2.driver

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент к ядру. Все запросы идут с X-Role: executor.
 */
object Api {
    private const val JSON_TYPE = "application/json; charset=utf-8"

    /**
     * One client is reused by all calls; it retries a request once a connection fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The body given here is already cut to 300 characters by call.
     */
    class ApiError(val code: Int, val body: String) : Exception("Ядро ответило $code: $body")

    private fun req(path: String): Request.Builder =
        Request.Builder()
            // The core's address is a setting: the system property tt2.core.url, if set.
            .url(System.getProperty("tt2.core.url", "https://app.example/api") + path)
            .header("X-Role", "executor")

    private fun call(r: Request): JSONObject {
        // use closes the response, releasing the connection even when ApiError is thrown.
        http.newCall(r).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiError(resp.code, body.take(300))
            // Ответ-массив заворачиваем в {items:[...]}.
            return when {
                // A top-level array such as [1,2] becomes {"items":[1,2]}, which availableOrders
                // reads back through optJSONArray("items").
                body.startsWith("[") -> JSONObject().put("items", JSONArray(body))
                // An empty reply yields an empty object, so fields read from it fall back to their
                // defaults.
                body.isBlank() -> JSONObject()
                else -> JSONObject(body)
            }
        }
    }

    fun get(path: String): JSONObject = call(req(path).get().build())

    fun post(path: String, payload: JSONObject): JSONObject =
        call(req(path).post(payload.toString().toRequestBody(JSON_TYPE.toMediaType())).build())

    // ── профиль исполнителя ──
    fun profileByPhone(phone: String): JSONObject =
        get("/executors/by-phone/" + URLEncoder.encode(phone, "UTF-8"))

    // ── смена: старт/стоп ──
    fun setOnline(eid: Int, online: Boolean, lat: Double, lon: Double): JSONObject =
        post("/executors/$eid/location", JSONObject().put("lat", lat).put("lon", lon).put("online", online))

    // ── заказы ──
    fun availableOrders(limit: Int = 15): JSONArray =
        get("/orders/available?limit=$limit").optJSONArray("items") ?: JSONArray()

    /** Взять заказ; ошибку ядра просто пробрасываем. */
    fun takeOrder(orderId: Int, eid: Int): JSONObject =
        post("/orders/$orderId/assign", JSONObject().put("executor_id", eid))

    /** Переход заказа в статус [to] от имени исполнителя. */
    fun transition(orderId: Int, to: String, eid: Int): JSONObject =
        post("/orders/$orderId/transition/$to", JSONObject().put("actor_id", eid))

    // ── трек ──
    fun pushTrack(eid: Int, orderId: Int?, points: List<TrackPoint>): Int {
        // An empty batch sends nothing and reports zero accepted points.
        if (points.isEmpty()) return 0
        val arr = JSONArray()
        points.forEach { arr.put(JSONObject().put("lat", it.lat).put("lon", it.lon)
            .put("speed", it.speed).put("accuracy", it.accuracy)) }
        val body = JSONObject().put("points", arr)
        // order_id is left out entirely when no order is active.
        if (orderId != null) body.put("order_id", orderId)
        // Returns the count the core reports as accepted, or 0 if that field is absent.
        return post("/executors/$eid/track", body).optInt("accepted", 0)
    }

    // ── тихий репортер ядру ──
    fun sendReport(phone: String, eid: Int, device: String, version: String, message: String, log: String): Boolean {
        // Any failure, whether a network error or an ApiError, becomes false, so reporting never
        // throws to the caller.
        return try {
            // The log is cut to its first 180000 characters before sending.
            post("/reports", JSONObject()
                .put("source", "driver-app")
                .put("phone", phone)
                .put("executor_id", eid)
                .put("device", device)
                .put("app_version", version)
                .put("message", message)
                .put("log", log.take(180_000)))
            true
        } catch (_: Exception) {
            false
        }
    }
}
