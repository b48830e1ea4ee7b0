// Stands in for the Shurit backend (pairing, licence, orders, contact, telemetry and update server) that the
// app reaches at ShuritPrefs.baseUrl. In-memory HTTPS server on loopback; it never grants access.
package com.talrivan.chiaki.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Settings: [port] (0 = any free one), [apkDir] (APKs named shurit-<versionCode>-<versionName>.apk),
 * [pairTtlMs] (lifetime of an unconfirmed pair code and of a queued PS5 job) and the PKCS12 key store in
 * system property shurit.keystore (password "changeit").
 */
class StandInBackend(
    private val port: Int = Integer.getInteger("shurit.backend.port", 8443),
    val apkDir: File = File(System.getProperty("shurit.backend.apkDir", "updates")),
    private val pairTtlMs: Long = java.lang.Long.getLong("shurit.backend.pairTtlMs", 30 * 60_000L),
) {
    class Job(val accountId: String, val pin: String, val host: String) {
        val submittedAt = System.currentTimeMillis()
        var status = "queued"
    }
    class Pairing(val code: String) {
        val createdAt = System.currentTimeMillis()
        var scanned = false
        var token: String? = null
        var accountName = ""
        var job: Job? = null
    }
    class Device(val token: String, val account: String, val pairCode: String) {
        var deviceId: String? = null
        var phone = ""
        var email = ""
    }
    class Order(val id: String, val deviceKey: String, val plan: String, val kind: String, val amountIls: Int) {
        var status = "awaiting_payment"
    }

    private val pairings = LinkedHashMap<String, Pairing>()
    private val devices = LinkedHashMap<String, Device>()
    private val orders = ArrayList<Order>()
    private val telemetry = HashMap<String, MutableList<JSONObject>>()
    private val random = SecureRandom()
    private lateinit var server: HttpsServer

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}"

    fun start(): StandInBackend {
        val keys = KeyStore.getInstance("PKCS12")
        val pass = "changeit".toCharArray()
        File(System.getProperty("shurit.keystore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex -> ex.use { synchronized(this) { route(it) } } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Newest pair code handed out, or null. */
    @Synchronized fun lastPairCode(): String? = pairings.keys.lastOrNull()

    /** Telemetry events stored for a device id. */
    @Synchronized fun telemetry(deviceId: String): List<JSONObject> = telemetry[deviceId].orEmpty().toList()

    /** Device record of a device token, or null. */
    @Synchronized fun device(token: String): Device? = devices[token]

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val parts = path.trim('/').split('/')
        val host = "https://" + ex.requestHeaders.getFirst("host")
        val post = ex.requestMethod == "POST"
        when {
            path == "/api/pair/start" && post -> {
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
                pairings[code] = Pairing(code)
                json(ex, 200, JSONObject().put("code", code).put("url", "$host/pair/$code"))
            }
            parts.size == 2 && parts[0] == "pair" -> phone(ex, pairings[parts[1]] ?: return json(ex, 404, err("not_found")))
            parts.size >= 3 && parts[1] == "pair" -> {
                val p = pairings[parts[2]] ?: return json(ex, 404, err("not_found"))
                if (parts.size == 5 && post) {
                    val job = p.job ?: return json(ex, 404, err("no_job"))
                    val body = JSONObject(ex.requestBody.reader().readText())
                    job.status = if (body.optBoolean("ok")) "ok" else "failed"
                    return json(ex, 200, JSONObject().put("ok", true))
                }
                val out = JSONObject().put("status", status(p)).put("scanned", p.scanned)
                p.token?.let { out.put("deviceToken", it).put("accountName", p.accountName) }
                p.job?.let { out.put("ps5", jobJson(it)) }
                json(ex, 200, out)
            }
            path == "/api/telemetry" && post -> {
                val body = JSONObject(ex.requestBody.reader().readText())
                val events = telemetry.getOrPut(body.optString("deviceId")) { ArrayList() }
                val arr = body.getJSONArray("events")
                for (i in 0 until arr.length()) events.add(arr.getJSONObject(i))
                json(ex, 200, JSONObject().put("ok", true))
            }
            path == "/api/app/version" -> version(ex, host)
            parts.size == 2 && parts[0] == "apk" -> {
                val file = newestApk()?.takeIf { it.name == parts[1] } ?: return json(ex, 404, err("not_found"))
                ex.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(ex.responseBody) }
            }
            else -> authed(ex, parts, post)
        }
    }

    /** Endpoints that need a device token. */
    private fun authed(ex: HttpExchange, parts: List<String>, post: Boolean) {
        val token = ex.requestHeaders.getFirst("authorization").orEmpty().removePrefix("Bearer ")
        val d = devices[token] ?: return json(ex, 401, err("unauthorized"))
        if (d.deviceId == null) d.deviceId = ex.requestHeaders.getFirst("x-device-id")
        when (parts.drop(1).joinToString("/")) {
            "device/ps5" -> {
                val p = pairings.getValue(d.pairCode)
                val job = p.job?.takeIf { it.status == "queued" }
                json(ex, 200, when {
                    job == null -> JSONObject()
                    System.currentTimeMillis() - job.submittedAt >= pairTtlMs ->
                        JSONObject().put("expired", true).put("message", "פג תוקף הבקשה. שלחו שוב את פרטי ה-PS5 מהטלפון.")
                    else -> JSONObject().put("job", jobJson(job).put("code", p.code))
                })
            }
            "access" -> {
                // Devices of the account in pairing order; the ones past the plan's two are over the limit.
                val keys = devices.values.filter { it.account == d.account }.map { it.deviceId ?: it.token }.distinct()
                json(ex, 402, if (keys.indexOf(d.deviceId ?: d.token) >= MAX_DEVICES)
                    err("device_limit").put("mode", "device_limit").put("maxDevices", MAX_DEVICES)
                        .put("devicesInUse", MAX_DEVICES).put("upgradeIls", UPGRADE_ILS)
                else err("paywall").put("mode", "paywall"))
            }
            "orders/device" -> {
                val body = JSONObject(ex.requestBody.reader().readText())
                val plan = body.optString("plan")
                val kind = body.optString("kind")
                val key = d.deviceId ?: d.token
                val order = orders.find { it.deviceKey == key && it.plan == plan && it.kind == kind }
                    ?: Order("SH${1001 + orders.size}", key, plan, kind,
                        if (plan != "friends") 299 else if (kind == "upgrade") UPGRADE_ILS else 399).also { orders.add(it) }
                json(ex, 200, orderJson(order).put("amountIls", order.amountIls).put("bitDisplay", "052-0000000"))
            }
            "translate" -> json(ex, 402, err("paywall").put("mode", "paywall"))
            "me" -> json(ex, 200, JSONObject().put("account", JSONObject().put("name", d.account))
                .put("contact", JSONObject().put("phone", d.phone).put("email", d.email)))
            "lead/device" -> {
                if (post) {
                    val body = JSONObject(ex.requestBody.reader().readText())
                    d.phone = body.optString("phone")
                    d.email = body.optString("email")
                    json(ex, 200, JSONObject().put("ok", true))
                } else json(ex, 200, JSONObject().put("phone", d.phone).put("email", d.email))
            }
            else -> {
                // orders/{id}/paid: the claim only moves the order to review; nothing is ever paid.
                val order = orders.find { parts.size == 4 && it.id == parts[2] && parts[3] == "paid" && post }
                    ?: return json(ex, 404, err("not_found"))
                order.status = "pending_review"
                json(ex, 200, orderJson(order))
            }
        }
    }

    /** The phone's side of pairing: opening the page marks the code scanned; posting the form confirms it. */
    private fun phone(ex: HttpExchange, p: Pairing) {
        if (status(p) == "expired") return json(ex, 410, err("expired"))
        if (ex.requestMethod != "POST") {
            p.scanned = true
            val page = "<form method=post><input name=name><input name=accountId><input name=pin>" +
                "<input name=host><button>OK</button></form>"
            return send(ex, 200, page.toByteArray(), "text/html; charset=utf-8")
        }
        val form = ex.requestBody.reader().readText().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        if (p.token == null) {
            val token = UUID.randomUUID().toString().replace("-", "")
            p.token = token
            p.accountName = form["name"].orEmpty()
            devices[token] = Device(token, p.accountName, p.code)
        }
        if (!form["accountId"].isNullOrBlank() || !form["pin"].isNullOrBlank()) {
            p.job = Job(form["accountId"].orEmpty(), form["pin"].orEmpty(), form["host"].orEmpty())
        }
        send(ex, 200, "confirmed".toByteArray(), "text/plain")
    }

    private fun version(ex: HttpExchange, host: String) {
        val file = newestApk() ?: return json(ex, 200, JSONObject())
        val (vc, vn) = APK.matchEntire(file.name)!!.destructured
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        json(ex, 200, JSONObject().put("versionCode", vc.toInt()).put("versionName", vn)
            .put("bytes", file.length()).put("sha256", sha).put("url", "$host/apk/${file.name}"))
    }

    private fun newestApk(): File? = apkDir.listFiles()
        ?.filter { APK.matches(it.name) }
        ?.maxByOrNull { APK.matchEntire(it.name)!!.groupValues[1].toInt() }

    private fun status(p: Pairing) = when {
        p.token != null -> "confirmed"
        System.currentTimeMillis() - p.createdAt >= pairTtlMs -> "expired"
        else -> "pending"
    }

    private fun jobJson(j: Job) = JSONObject().put("status", j.status).put("accountId", j.accountId)
        .put("pin", j.pin).put("host", j.host).put("submittedAt", Instant.ofEpochMilli(j.submittedAt).toString())

    private fun orderJson(o: Order) = JSONObject().put("orderId", o.id).put("status", o.status)

    private fun err(error: String) = JSONObject().put("error", error)

    private fun json(ex: HttpExchange, status: Int, body: JSONObject) =
        send(ex, status, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("content-type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        const val MAX_DEVICES = 2
        const val UPGRADE_ILS = 100
        private val APK = Regex("shurit-(\\d+)-(.+)\\.apk")
    }
}

/** Start command: runs the stand-in with its settings from system properties until the JVM ends. */
fun main() {
    val backend = StandInBackend().start()
    println("Shurit backend stand-in at ${backend.baseUrl}, APKs from ${backend.apkDir.absolutePath}")
}
