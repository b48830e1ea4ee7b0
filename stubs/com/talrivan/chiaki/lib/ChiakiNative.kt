// Stand-in for the native streaming library behind com.talrivan.chiaki.lib (registration, discovery,
// wake-up, the stream session), which can't be had here. It speaks a small text protocol with the
// stand-in console (com.talrivan.chiaki.ps5.StandInPs5) on this machine. Settings (Java system
// properties): shurit.ps5.broadcast (broadcast/discovery target, default 127.0.0.1),
// shurit.ps5.discoveryPort (UDP discovery and wake-up, default 9302), shurit.ps5.port (TCP registration
// and session, default 9295).
package com.talrivan.chiaki.lib

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Base64

internal object ChiakiNative {
    private val broadcast get() = System.getProperty("shurit.ps5.broadcast", "127.0.0.1")
    private val discoveryPort get() = Integer.getInteger("shurit.ps5.discoveryPort", 9302)
    private val port get() = Integer.getInteger("shurit.ps5.port", 9295)
    private val SRCH = "SRCH * HTTP/1.1\ndevice-discovery-protocol-version:00030010\n".toByteArray()

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun Socket.send(line: String) = try {
        synchronized(this) { getOutputStream().write("$line\n".toByteArray()) }
    } catch (_: IOException) {}

    /** `REGIST target accountId|onlineId pin` → `OK mac registKey keyType rpKey nickname` or `FAIL why`. */
    fun regist(info: RegistInfo, log: ChiakiLog, callback: (RegistEvent) -> Unit): Closeable {
        val sock = Socket()
        thread("regist") {
            val host = if (info.broadcast) broadcast else info.host
            val event = try {
                log.log(ChiakiLog.Level.INFO, "Regist: connecting to $host:$port")
                sock.connect(InetSocketAddress(host, port), 3000)
                sock.soTimeout = 10000
                val aid = info.psnAccountId?.let { Base64.getEncoder().encodeToString(it) } ?: info.psnOnlineId ?: "-"
                sock.send("REGIST ${info.target.value} $aid ${info.pin}")
                val f = sock.getInputStream().bufferedReader().readLine().orEmpty().split(" ", limit = 6)
                if (f[0] == "OK" && f.size == 6) {
                    log.log(ChiakiLog.Level.INFO, "Regist: registered with ${f[5]}")
                    RegistEventSuccess(RegistHost(info.target, "", "", "", "", f[1].unhex(), f[5],
                        f[2].toByteArray(), f[3].toInt(), f[4].unhex()))
                } else {
                    log.log(ChiakiLog.Level.ERROR, "Regist: console refused: ${f.joinToString(" ")}")
                    RegistEventFailed
                }
            } catch (e: IOException) {
                log.log(ChiakiLog.Level.ERROR, "Regist: $e")
                RegistEventFailed
            }
            sock.close()
            callback(event)
        }
        return Closeable { sock.close() }
    }

    /** Sends the SRCH probe to the broadcast target each second and reports the replies on change. */
    fun discovery(callback: (List<DiscoveryHost>) -> Unit): Closeable {
        val sock = DatagramSocket().apply { broadcast = true; soTimeout = 250 }
        thread("discovery") {
            var last: List<DiscoveryHost>? = null
            try {
                while (true) {
                    sock.send(DatagramPacket(SRCH, SRCH.size, InetAddress.getByName(broadcast), discoveryPort))
                    val found = LinkedHashMap<String?, DiscoveryHost>()
                    val end = System.currentTimeMillis() + 1000
                    while (System.currentTimeMillis() < end) {
                        val p = DatagramPacket(ByteArray(1024), 1024)
                        try { sock.receive(p) } catch (_: SocketTimeoutException) { continue }
                        parse(p)?.let { found[it.hostAddr] = it }
                    }
                    val hosts = found.values.toList()
                    if (hosts != last) { last = hosts; callback(hosts) }
                }
            } catch (_: IOException) {} // closed by dispose
        }
        return Closeable { sock.close() }
    }

    private fun parse(p: DatagramPacket): DiscoveryHost? {
        val lines = String(p.data, 0, p.length).lines()
        if (!lines[0].startsWith("HTTP/1.1")) return null
        val h = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val state = when {
            " 200 " in lines[0] -> DiscoveryHost.State.READY
            " 620 " in lines[0] -> DiscoveryHost.State.STANDBY
            else -> DiscoveryHost.State.UNKNOWN
        }
        return DiscoveryHost(h["host-type"].equals("PS5", true), state, p.address.hostAddress, h["host-id"],
            h["host-name"], h["running-app-titleid"], h["running-app-name"])
    }

    /**
     * In this stub `ps5` only picks the protocol version in the message, and the wake-up always
     * goes to `discoveryPort`. The chiaki library sends a PS4 wake-up to UDP port 987 and a PS5
     * wake-up to port 9302.
     */
    fun wakeup(host: String, credential: Long, ps5: Boolean) {
        val msg = ("WAKEUP * HTTP/1.1\nuser-credential:$credential\ndevice-discovery-protocol-version:" +
            (if (ps5) "00030010" else "00020020") + "\n").toByteArray()
        thread("wakeup") {
            try {
                val to = InetAddress.getByName(host)
                DatagramSocket().use { it.send(DatagramPacket(msg, msg.size, to, discoveryPort)) }
            } catch (_: IOException) {}
        }
    }

    /**
     * `SESSION fps`; the console may ask `PIN 0` (`PIN 1` after a wrong one, answered with `PIN pin`),
     * then `CONNECTED`, `FRAME seq text`, `PONG t` (to our `PING t`), `RUMBLE l r`, `QUIT reason text`.
     * We send `STATE buttons l2 r2 lx ly rx ry` on each controller change.
     */
    class Session(private val info: ConnectInfo, private val log: ChiakiLog, private val events: (Event) -> Unit) {
        private val sock = Socket()
        @Volatile private var stopped = false
        @Volatile private var rttUs = 0L
        @Volatile private var bytes = 0L
        @Volatile private var frames = 0L
        @Volatile private var lost = 0L
        @Volatile private var connectedAt = 0L

        fun start() { thread("session") { run() } }

        fun stop() { stopped = true; sock.close() }

        fun setControllerState(s: ControllerState) =
            sock.send("STATE ${s.buttons} ${s.l2State} ${s.r2State} ${s.leftX} ${s.leftY} ${s.rightX} ${s.rightY}")

        fun setLoginPin(pin: String) = sock.send("PIN $pin")

        fun stats(): LongArray {
            val ms = if (connectedAt == 0L) 0L else System.currentTimeMillis() - connectedAt
            return longArrayOf(rttUs, if (ms > 0) bytes * 8 / ms else 0, 0, frames, lost, 0)
        }

        private fun run() {
            val quit = try {
                log.log(ChiakiLog.Level.INFO, "Session: connecting to ${info.host}:$port")
                sock.connect(InetSocketAddress(info.host, port), 3000)
                sock.send("SESSION ${info.videoProfile.maxFPS}")
                receive()
            } catch (e: IOException) {
                if (sock.isConnected) QuitEvent(QuitReason(11), null) else QuitEvent(QuitReason(3), e.message)
            }
            sock.close()
            if (stopped) return
            log.log(ChiakiLog.Level.INFO, "Session: quit ${quit.reason} ${quit.reasonString.orEmpty()}")
            events(quit)
        }

        private fun receive(): QuitEvent {
            val input = sock.getInputStream().bufferedReader()
            var lastPing = 0L
            var lastSeq = 0L
            while (true) {
                val line = input.readLine() ?: return QuitEvent(QuitReason(11), null)
                if (System.nanoTime() - lastPing > 1_000_000_000L) {
                    lastPing = System.nanoTime()
                    sock.send("PING $lastPing")
                }
                val f = line.split(" ", limit = 3)
                when (f[0]) {
                    "CONNECTED" -> {
                        connectedAt = System.currentTimeMillis()
                        log.log(ChiakiLog.Level.INFO, "Session: connected")
                        events(ConnectedEvent)
                    }
                    "PIN" -> events(LoginPinRequestEvent(f[1] == "1"))
                    "FRAME" -> {
                        val seq = f[1].toLong()
                        if (seq > lastSeq + 1) lost += seq - lastSeq - 1
                        lastSeq = seq; frames++; bytes += line.length + 1
                    }
                    "PONG" -> {
                        rttUs = (System.nanoTime() - f[1].toLong()) / 1000
                        log.log(ChiakiLog.Level.VERBOSE, "Session: rtt $rttUs µs")
                    }
                    "RUMBLE" -> events(RumbleEvent(f[1].toInt().toByte(), f[2].toInt().toByte()))
                    "QUIT" -> return QuitEvent(QuitReason(f[1].toInt()), f.getOrNull(2)?.ifBlank { null })
                }
            }
        }
    }
}
