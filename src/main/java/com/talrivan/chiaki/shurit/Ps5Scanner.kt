/*
 * Finds Remote Play consoles on the local IPv4 subnet over UDP. scan gets the active network's
 * address and prefix from localAddress, then builds a target list: the subnet broadcast, the
 * limited broadcast and each other host. It sends probes from one socket in batches of 40 and
 * listens briefly after each batch. Every reply goes to parse, which keeps only those whose
 * host-type header is PS5 or PS4. toInt and fromInt turn addresses into 32-bit integers and back
 * so the subnet range can be computed with arithmetic.
 */
package com.talrivan.chiaki.shurit

import android.content.Context
import android.net.ConnectivityManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * Local console discovery: sends the PS5/PS4 Remote Play discovery probe across
 * the local subnet and parses the replies.
 */
object Ps5Scanner {
    data class Found(val ip: String, val name: String, val type: String, val standby: Boolean)
    /**
     * probed counts targets whose PS5 probe send did not throw. error stays empty on success, even
     * when nothing answered.
     */
    data class Result(
        val found: List<Found>,
        val localIp: String?,
        val probed: Int,
        val error: String // "" | "no_ipv4" | "no_network" | "socket"
    )

    private const val PORT = 987
    private val PROBE_PS5 = "SRCH * HTTP/1.1\ndevice-discovery-protocol-version:00030010\n".toByteArray()
    private val PROBE_PS4 = "SRCH * HTTP/1.1\ndevice-discovery-protocol-version:00020020\n".toByteArray()

    /**
     * The active network's IPv4 address and prefix length, read from LinkProperties.
     */
    private fun localAddress(context: Context): Pair<Inet4Address, Int>? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val net = cm.activeNetwork ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        // Returns the first IPv4 address that is neither loopback nor link-local. It returns null
        // when the service, the active network or the link properties are missing, or when only
        // such addresses exist.
        for (la in lp.linkAddresses) {
            val a = la.address
            if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                return a to la.prefixLength
            }
        }
        return null
    }

    /**
     * Packs a four-byte address big-endian into an Int. Masking with 0xFF stops sign extension, so
     * byte -64 adds 192 (0xC0) instead of a negative value.
     */
    private fun toInt(addr: InetAddress): Int {
        val b = addr.address
        return ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    }

    private fun fromInt(v: Int): InetAddress =
        InetAddress.getByAddress(byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()))

    fun scan(context: Context, timeoutMs: Int = 4500): Result {
        // When no address is usable, the active network is queried again to tell "no_network" from
        // "no_ipv4". The latter also covers missing link properties.
        val (local, prefixRaw) = localAddress(context) ?: return Result(
            emptyList(), null, 0,
            if ((context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetwork == null) "no_network" else "no_ipv4"
        )
        // Probes the subnet broadcast, the limited broadcast, then every other
        // host of the subnet by unicast, and collects the replies.
        val prefix = prefixRaw.coerceIn(22, 30)
        val mask = -1 shl (32 - prefix)
        val network = toInt(local) and mask
        val broadcastAddr = network or mask.inv()
        val found = LinkedHashMap<String, Found>()
        var probed = 0
        var error = ""
        var sock: DatagramSocket? = null
        try {
            sock = DatagramSocket()
            sock.broadcast = true
            // Each receive blocks for at most 250 ms, so one quiet period ends the listening loop
            // below.
            sock.soTimeout = 250
            val deadline = System.currentTimeMillis() + timeoutMs
            val sweep = buildList {
                add(fromInt(broadcastAddr))
                add(InetAddress.getByName("255.255.255.255"))
                for (h in (network + 1) until broadcastAddr) {
                    if (h != toInt(local)) add(fromInt(h))
                }
            }
            var tried = 0
            var next = 0
            wave@ while (System.currentTimeMillis() < deadline) {
                // The first round sweeps every target in batches of 40; later
                // rounds re-probe only the two broadcast addresses.
                val targets = if (tried == 0) sweep else sweep.take(2)
                var batch = 0
                while (next < targets.size && batch < 40) {
                    val target = targets[next]
                    try {
                        sock.send(DatagramPacket(PROBE_PS5, PROBE_PS5.size, target, PORT))
                        // Only the first two targets, the broadcasts, also get the PS4 probe. A
                        // failed send is skipped and not counted.
                        if (next < 2) sock.send(DatagramPacket(PROBE_PS4, PROBE_PS4.size, target, PORT))
                        probed++
                    } catch (_: Exception) {}
                    next++
                    batch++
                }
                val recvEnd = System.currentTimeMillis() + 120
                while (System.currentTimeMillis() < recvEnd) {
                    val packet = DatagramPacket(ByteArray(1024), 1024)
                    try {
                        sock.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    // Replies are keyed by sender IP, so a console that answers several probes
                    // keeps only its latest entry.
                    parse(packet)?.let { found[it.ip] = it }
                }
                // After a full pass with no console found, the loop waits 250 ms and repeats the
                // two broadcasts until the deadline. Any console found ends the scan at the end of
                // a pass.
                if (next >= targets.size) {
                    if (found.isNotEmpty()) break@wave
                    tried++
                    Thread.sleep(250)
                    next = 0
                }
            }
        } catch (_: Exception) {
            // Reached on socket creation failure, a non-timeout receive error or an interrupted
            // sleep; consoles already found are kept.
            error = "socket"
        } finally {
            sock?.close()
        }
        // A socket failure is only reported when nothing was found.
        if (error.isNotEmpty() && found.isEmpty()) return Result(emptyList(), local.hostAddress, probed, error)
        // sortedWith is stable, so consoles within the same group stay in reply order.
        return Result(
            // PS5 first, then awake consoles before standby ones.
            found.values.sortedWith(compareBy({ it.type != "PS5" }, { it.standby })),
            local.hostAddress, probed, ""
        )
    }

    private fun parse(p: DatagramPacket): Found? {
        val text = String(p.data, 0, p.length)
        if (!text.startsWith("HTTP/1.1")) return null
        val lines = text.lineSequence().toList()
        val statusLine = lines.firstOrNull().orEmpty()
        val headers = HashMap<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            // Header names are split at the first colon and lowercased. Values that contain colons
            // stay whole, and a repeated header keeps its last value.
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
        }
        val type = (headers["host-type"] ?: "").uppercase(Locale.ROOT)
        if (type != "PS5" && type != "PS4") return null
        // Standby is decided only by substrings of the status line.
        val standby = statusLine.contains("620") || statusLine.lowercase(Locale.ROOT).contains("standby")
        return Found(p.address.hostAddress ?: "", headers["host-name"] ?: "", type, standby)
    }
}
