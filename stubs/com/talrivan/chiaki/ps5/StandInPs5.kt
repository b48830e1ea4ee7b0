// Stand-in for a PS5 console, on this machine only (loopback), for tests and local runs. It answers
// discovery probes (SRCH → "HTTP/1.1 200 Ok" or "HTTP/1.1 620 Server Standby"), wakes from standby on a
// wake-up carrying its credential, registers a device given its 8-digit PIN and an 8-byte account id (a PS4
// below 7, target 800: its online id), and
// serves a text session (login PIN, frames, controller input, rumble, quit). The other side of the
// protocol is com.talrivan.chiaki.lib.ChiakiNative. Port 0 binds a free port ([discoveryPort], [port]).
package com.talrivan.chiaki.ps5

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Collections
import kotlin.random.Random

class StandInPs5(
    var pin: String = "12345678",
    var name: String = "PS5-StandIn",
    @Volatile var standby: Boolean = false,
    @Volatile var askLoginPin: Boolean = false,
    var loginPin: String = "1234",
    discoveryPort: Int = 9302,
    port: Int = 9295,
) : Closeable {
    val mac: ByteArray = Random.nextBytes(6)
    /** The registration credential, hex digits as text; a wake-up carries it as a number. */
    val registKey = "%08x".format(Random.nextInt())
    private val rpKey = Random.nextBytes(16)
    private val udp = DatagramSocket(discoveryPort, InetAddress.getLoopbackAddress())
    private val tcp = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val discoveryPort get() = udp.localPort
    val port get() = tcp.localPort
    val address: String = InetAddress.getLoopbackAddress().hostAddress!!
    /** The controller buttons of every state the sessions sent, in order. */
    val buttons: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    @Volatile private var session: Socket? = null

    init {
        thread { discovery() }
        thread {
            while (true) { val s = try { tcp.accept() } catch (_: IOException) { break }; thread { serve(s) } }
        }
    }

    /** Ends the running session without a word, as a lost connection does. */
    fun dropSession() { session?.close() }

    /** Ends the running session with a quit reason (its number) and text. */
    fun quitSession(reason: Int, text: String = "") { session?.run { send("QUIT $reason $text"); close() } }

    fun rumble(left: Int, right: Int) { session?.send("RUMBLE $left $right") }

    override fun close() { udp.close(); tcp.close(); session?.close() }

    private fun thread(body: () -> Unit) = Thread(body, "stand-in-ps5").apply { isDaemon = true; start() }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun Socket.send(line: String) = try {
        synchronized(this) { getOutputStream().write("$line\n".toByteArray()) }; true
    } catch (_: IOException) { false }

    private fun discovery() {
        while (true) {
            val p = DatagramPacket(ByteArray(1024), 1024)
            try { udp.receive(p) } catch (_: IOException) { return }
            val text = String(p.data, 0, p.length)
            if (text.startsWith("SRCH")) {
                val reply = ("HTTP/1.1 " + (if (standby) "620 Server Standby" else "200 Ok") +
                    "\nhost-id:${mac.hex().uppercase()}\nhost-type:PS5\nhost-name:$name\nhost-request-port:$port" +
                    "\ndevice-discovery-protocol-version:00030010\n").toByteArray()
                try { udp.send(DatagramPacket(reply, reply.size, p.socketAddress)) } catch (_: IOException) {}
            } else if (text.startsWith("WAKEUP") && "user-credential:${registKey.toLong(16)}" in text.lines()) {
                standby = false
            }
        }
    }

    private fun serve(s: Socket) = try {
        s.use {
            val input = s.getInputStream().bufferedReader()
            val f = input.readLine()?.split(" ").orEmpty()
            when (f.firstOrNull()) {
                "REGIST" -> s.send(regist(f))
                "SESSION" -> session(s, input, f[1].toInt())
            }
        }
    } catch (_: IOException) {}

    private fun regist(f: List<String>): String {
        val aid = try { Base64.getDecoder().decode(f[2]) } catch (_: IllegalArgumentException) { null }
        val idOk = if (f[1] == "800") f[2] != "-" else aid?.size == 8
        if (f[3].padStart(8, '0') != pin || !idOk) return "FAIL wrong PIN or account id"
        return "OK ${mac.hex()} $registKey 0 ${rpKey.hex()} $name"
    }

    private fun session(s: Socket, input: BufferedReader, fps: Int) {
        session = s
        if (askLoginPin) {
            s.send("PIN 0")
            while (true) {
                val line = input.readLine() ?: return
                if (!line.startsWith("PIN ")) continue
                if (line.substring(4) == loginPin) break
                s.send("PIN 1")
            }
        }
        s.send("CONNECTED")
        thread {
            var seq = 0
            while (s.send("FRAME ${++seq} $name frame $seq")) Thread.sleep(1000L / fps)
        }
        while (true) {
            val f = (input.readLine() ?: return).split(" ")
            when (f[0]) {
                "PING" -> s.send("PONG ${f[1]}")
                "STATE" -> buttons += f[1].toInt()
            }
        }
    }
}
