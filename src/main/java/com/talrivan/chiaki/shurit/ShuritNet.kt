/*
 * Sends JSON requests to HTTP endpoints and turns every reply into a JSONObject. get and post both
 * go through call, while stream handles server-sent event replies and falls back to the same JSON
 * handling for other replies. parseObject is the shared final step: it stores the raw text under
 * "_body", and callers then add the HTTP code under "_status". When appVc is non-empty, the three
 * app fields are sent as headers on every request.
 */
package com.talrivan.chiaki.shurit

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ShuritNet {
    /**
     * These are volatile so that values set on one thread are seen by requests on other threads;
     * once appVc is non-empty, all three headers are sent, even while appModel or appAbi are still
     * empty.
     */
    @Volatile var appVc: String = ""
    @Volatile var appModel: String = ""
    @Volatile var appAbi: String = ""

    /////////////////////
    // HTTP (HttpURLConnection)
    /////////////////////

    fun get(url: String, headers: Map<String, String> = emptyMap()): JSONObject = call("GET", url, null, headers)
    fun post(url: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): JSONObject =
        call("POST", url, body?.toString(), headers)

    /** POSTs body and reads the response as a server-sent event stream; onEvent (eventName, data)
     * is called for each parseable data line. A non-SSE response is delivered once as event "json"
     * with its HTTP status in "_status". */
    fun stream(
        url: String,
        body: JSONObject,
        headers: Map<String, String>,
        onEvent: (String, JSONObject) -> Unit
    ) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("accept", "text/event-stream")
            setRequestProperty("accept-encoding", "identity")
            if (appVc.isNotEmpty()) {
                setRequestProperty("x-shurit-vc", appVc)
                setRequestProperty("x-shurit-model", appModel)
                setRequestProperty("x-shurit-abi", appAbi)
            }
            // Caller headers are set after the app headers, so a caller key with the same name
            // replaces the app value.
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            doOutput = true
            // This is set after the caller headers, so any content-type the caller passes is
            // replaced.
            setRequestProperty("content-type", "application/json; charset=utf-8")
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }

        try {
            val code = connection.responseCode
            val type = connection.contentType
            // Only an exact 200 with an event-stream type is read line by line; for example, a 201
            // event stream or a 200 JSON reply goes to the single "json" callback below.
            if (code == 200 && type.orEmpty().startsWith("text/event-stream")) {
                var eventName = ""
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        val current = line ?: break
                        when {
                            // The name applies to the data lines that follow: "event: delta" and
                            // then "data: {...}" calls onEvent("delta", obj).
                            current.startsWith("event:") -> eventName = current.substring(6).trim()
                            current.startsWith("data:") -> {
                                // Data lines that do not parse as a JSON object are dropped
                                // without any callback.
                                val data = try { JSONObject(current.substring(5).trim()) } catch (e: Exception) { null }
                                if (data != null) onEvent(eventName, data)
                            }
                            // A blank line ends the event, so a later data line with no event line
                            // is reported under the name "".
                            current.isEmpty() -> eventName = ""
                        }
                    }
                }
                // Returning here still runs the finally block, which disconnects the connection.
                return
            }

            // Non-2xx bodies are read from errorStream; if that stream is null, the raw text is
            // empty and the result is {"_body": ""} plus the status.
            val stream = if (code in 200 until 300) connection.inputStream else connection.errorStream
            val raw = stream?.let {
                it.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            }.orEmpty()
            val json = parseObject(raw)
            // This is written after parsing, so it overwrites any "_status" key that the server
            // body contained.
            json.put("_status", code)
            onEvent("json", json)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds the bearer token and device id headers from ShuritPrefs; these are meant to be passed
     * as the headers argument of the calls above.
     */
    fun auth(context: Context): Map<String, String> = mapOf(
        "authorization" to "Bearer ${ShuritPrefs.token(context)}",
        "x-device-id" to ShuritPrefs.installId(context)
    )

    private fun call(method: String, url: String, body: String?, headers: Map<String, String>): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000
            readTimeout = 20000
            setRequestProperty("accept", "application/json")
            if (appVc.isNotEmpty()) {
                setRequestProperty("x-shurit-vc", appVc)
                setRequestProperty("x-shurit-model", appModel)
                setRequestProperty("x-shurit-abi", appAbi)
            }
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            if (body != null) {
                doOutput = true
                setRequestProperty("content-type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = connection.responseCode
        val stream = if (code in 200 until 300) connection.inputStream else connection.errorStream
        val raw = stream?.let {
            it.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }.orEmpty()
        val json = parseObject(raw)
        json.put("_status", code)
        return json
    }

    /**
     * The text is parsed only when ShuritJson.isObject accepts it, and a leading byte order mark
     * is stripped first; any parse failure gives an empty object, so malformed text returns just
     * {"_body": text}.
     */
    fun parseObject(text: String): JSONObject {
        val json = if (ShuritJson.isObject(text)) {
            try { JSONObject(text.trim().removePrefix("\uFEFF").trim()) } catch (e: Exception) { JSONObject() }
        } else JSONObject()
        json.put("_body", text)
        return json
    }
}
