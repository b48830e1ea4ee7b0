package com.talrivan.chiaki.testing

import com.talrivan.chiaki.backend.StandInBackend
import com.talrivan.chiaki.shurit.ShuritPrefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Runs the backend stand-in on 127.0.0.1 (a free port) for one test, points the app at it and plays the
 * phone's side of pairing. [close] stops it.
 */
class BackendFixture(val apkDir: File = Files.createTempDirectory("shurit-apk").toFile()) : AutoCloseable {
    val backend = StandInBackend(port = 0, apkDir = apkDir).start()
    val baseUrl get() = backend.baseUrl

    init {
        ShuritPrefs.saveBase(RuntimeEnvironment.getApplication(), baseUrl)
    }

    /** The phone opens the pairing page of [code]. */
    fun scan(code: String = backend.lastPairCode()!!) {
        call("GET", "$baseUrl/pair/$code", null)
    }

    /** The phone confirms [code] with an account name and optional PS5 job; returns the device token. */
    fun confirm(
        name: String,
        accountId: String? = null,
        pin: String? = null,
        host: String? = null,
        code: String = backend.lastPairCode()!!,
    ): String {
        val form = listOf("name" to name, "accountId" to accountId, "pin" to pin, "host" to host)
            .filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        call("POST", "$baseUrl/pair/$code", form)
        return pairing(code).getString("deviceToken")
    }

    /** A confirmed pairing of its own (no PS5 job), its token saved in the app as the phone would leave it. */
    fun pairApp(name: String = "דנה"): String {
        val code = JSONObject(call("POST", "$baseUrl/api/pair/start", "")).getString("code")
        return confirm(name, code = code).also {
            ShuritPrefs.saveToken(RuntimeEnvironment.getApplication(), it, name)
        }
    }

    /** What the app reads at GET /api/pair/{code}. */
    fun pairing(code: String = backend.lastPairCode()!!) = JSONObject(call("GET", "$baseUrl/api/pair/$code", null))

    fun telemetry(deviceId: String) = backend.telemetry(deviceId)

    /** Phone and e-mail stored for [token] through /api/lead/device. */
    fun lead(token: String) = backend.device(token)!!.let { it.phone to it.email }

    override fun close() = backend.stop()

    private fun call(method: String, url: String, body: String?): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.use { it.reader().readText() }
    }
}
