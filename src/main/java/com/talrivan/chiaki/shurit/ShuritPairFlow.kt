package com.talrivan.chiaki.shurit

/** Pure decision helpers for the pairing flow. */
object ShuritPairFlow {
    const val BROADCAST = "255.255.255.255"
    const val OPEN_CONSOLES_DELAY_MS = 2500L

    enum class Next { OPEN_CONSOLES, START_REGIST, WAIT }

    /** Next step once pairing is confirmed: open the consoles on "ok", start registration when
     * "queued" with an account id and not yet started, otherwise wait. */
    fun afterConfirmed(
        ps5Status: String?,
        hasAccountId: Boolean,
        ps5Started: Boolean
    ): Next = when {
        ps5Status == "ok" -> Next.OPEN_CONSOLES
        // ps5Started prevents starting registration a second time.
        ps5Status == "queued" && hasAccountId && !ps5Started -> Next.START_REGIST
        else -> Next.WAIT
    }

    /** Returns the trimmed host if it is a dotted IPv4 address; null when broadcast is requested,
     * the host is blank or the broadcast address, or the input is not a valid IPv4 address. */
    fun manualHostFor(host: String?, broadcast: Boolean): String? {
        val h = host?.trim().orEmpty()
        if (broadcast || h.isEmpty() || h == BROADCAST) return null
        val parts = h.split(".")
        if (parts.size != 4) return null
        if (parts.any {
                it.isEmpty() || it.length > 3 || it.any { c -> !c.isDigit() } || it.toInt() > 255
            }) return null
        return h
    }

    /** Host id to link after registration: the just-inserted id if present, else the only
     * registered id, else null. */
    fun registeredIdToLink(justInserted: Long?, allRegisteredIds: List<Long>): Long? = justInserted
        ?: allRegisteredIds.singleOrNull()

    /** True when ip is set and does not match any of the (trimmed) existing hosts. */
    fun needsManualHost(ip: String?, existingHosts: List<String>): Boolean {
        // ip is compared untrimmed against trimmed hosts. A null ip never needs a manual host.
        val h = ip ?: return false
        return existingHosts.none { it.trim() == h }
    }
}
