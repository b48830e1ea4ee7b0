/*
 * Decides whether the contact form is shown, which needs local and server data both incomplete,
 * and which phone it opens with.
 */
package com.talrivan.chiaki.shurit

object ShuritContactPolicy {
    fun shouldShow(localDone: Boolean, serverHasBoth: Boolean): Boolean =
        !localDone && !serverHasBoth

    // Falls back to the normalized server phone when nothing local is available.
    fun prefillPhone(localPhone: String, serverPhone: String): String =
        localPhone.ifBlank { ShuritContact.normalizePhone(serverPhone).orEmpty() }
}
