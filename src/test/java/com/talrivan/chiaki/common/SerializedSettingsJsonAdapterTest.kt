/*
 * Feeds JSON text straight to SerializedSettings.adapter and checks its rules: a missing key and a
 * null key each fail with Moshi's JsonDataException, and an unknown key is skipped.
 */
package com.talrivan.chiaki.common

import com.squareup.moshi.JsonDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The committed adapter's rules for the settings file. */
class SerializedSettingsJsonAdapterTest {
    /**
     * The !! makes the test fail if fromJson returns null, as it does for a JSON null literal.
     */
    private fun parse(json: String) = SerializedSettings.adapter.fromJson(json)!!

    @Test
    fun keysAreRequiredAndNonNullWhileUnknownKeysAreSkipped() {
        val missing = assertThrows(JsonDataException::class.java) { parse("""{"registered_hosts": []}""") }
        // The message names the Kotlin property and its JSON name, and $ is the path of the
        // document root.
        assertEquals("Required value 'manualHosts' (JSON name 'manual_hosts') missing at \$", missing.message)
        val nul = assertThrows(JsonDataException::class.java) {
            parse("""{"registered_hosts": null, "manual_hosts": []}""")
        }
        assertEquals("Non-null value 'registeredHosts' (JSON name 'registered_hosts') was null at \$.registered_hosts", nul.message)

        // The unknown version key holds a nested object and array, and the parse still succeeds,
        // with a null server_mac inside the manual host.
        val parsed = parse("""{"version": {"a": [1]}, "manual_hosts": [{"host": "192.0.2.7", "server_mac": null}],
            "registered_hosts": []}""")
        assertEquals(listOf("192.0.2.7"), parsed.manualHosts.map { it.host })
    }
}
