/*
 * Checks the pure rules the Shurit screens rest on, using Robolectric only for SharedPreferences
 * and a BackendFixture for the network calls. The rules covered are the access verdict from
 * status, mode and error, poll and sync timing, phone and email normalizing, a strict JSON checker
 * and top-level value reader, ShuritNet's status and body handling, the remaining-time format and
 * pair-code expiry. Each case pairs an input with its exact expected result, and failing table
 * cases carry their input as the assertion message.
 */
package com.talrivan.chiaki.shurit

import com.talrivan.chiaki.shurit.ShuritAccessGate.Verdict
import com.talrivan.chiaki.testing.BackendFixture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the Shurit screens rest on. */
@RunWith(RobolectricTestRunner::class)
class ShuritRulesTest {

    @Test
    fun accessGate() {
        // decide takes status, mode and error, and the mode is trimmed: " trial " on 200 is TRIAL;
        // "licensed" on 200 is LICENSED.
        assertEquals(Verdict.TRIAL, ShuritAccessGate.decide(200, " trial ", null))
        assertEquals(Verdict.LICENSED, ShuritAccessGate.decide(200, "licensed", ""))
        // A 402 with error "paywall" is PAYWALL even with an empty mode; a 200 with mode "paywall"
        // is PAYWALL whatever the error.
        assertEquals(Verdict.PAYWALL, ShuritAccessGate.decide(402, "", "paywall"))
        assertEquals(Verdict.PAYWALL, ShuritAccessGate.decide(200, "paywall", "x"))
        assertEquals(Verdict.DEVICE_LIMIT, ShuritAccessGate.decide(402, "device_limit", "device_limit"))
        // A 401 with no error is UNAUTHORIZED, but a 401 with "expired" falls to NO_SERVER in the
        // table below.
        assertEquals(Verdict.UNAUTHORIZED, ShuritAccessGate.decide(401, null, null))
        // Anything else, a bare 402 or a paywall behind a server error included, is no server.
        for ((s, m, e) in listOf(Triple(-1, "trial", ""), Triple(402, "", ""), Triple(500, "paywall", ""),
                Triple(401, "", "expired"), Triple(402, "trial", ""))) {
            assertEquals("$s $m $e", Verdict.NO_SERVER, ShuritAccessGate.decide(s, m, e))
        }
    }

    @Test
    fun pollAndSyncPolicies() {
        // 410 stops polling (null), 204 keeps the normal pace, and both 503 and a failed request
        // (-1) slow it down.
        assertNull(ShuritPollPolicy.nextDelayMs(410))
        assertEquals(ShuritPollPolicy.NORMAL_MS, ShuritPollPolicy.nextDelayMs(204))
        assertEquals(ShuritPollPolicy.SLOW_MS, ShuritPollPolicy.nextDelayMs(503))
        assertEquals(ShuritPollPolicy.SLOW_MS, ShuritPollPolicy.nextDelayMs(-1))

        // Only 201 with a boolean true counts as stored; 200 with a string "true" and 500 do not.
        assertTrue(ShuritSyncPolicy.isStored(201, true, true))
        assertFalse(ShuritSyncPolicy.isStored(200, true, "true"))
        assertFalse(ShuritSyncPolicy.isStored(500, true, true))
        // Attempts 0 and 1 wait 30 s, attempt 3 waits 2 min, and attempt 6 and later are capped at
        // 30 min.
        assertEquals(listOf(30_000L, 30_000L, 120_000L, 1_800_000L, 1_800_000L),
            listOf(0, 1, 3, 6, 50).map { ShuritSyncPolicy.backoffMs(it) })
        // Equal values still allow a try; a blank value cannot be sent.
        assertTrue(ShuritSyncPolicy.mayTry(5, 5))
        assertFalse(ShuritSyncPolicy.canSend(" "))
    }

    @Test
    fun contactPhoneAndEmail() {
        // Israeli mobiles become 0 plus 9 digits, whether given with dashes, without the 0 or with
        // 972; other numbers keep a + form, and 00 becomes +; a local 03 number, a + followed by
        // 0, too few digits and an 11-digit 05 number are all rejected.
        val phones = mapOf(
            "052-123-4567" to "0521234567", "521234567" to "0521234567", "+972 50-123-4567" to "0501234567",
            "972501234567" to "0501234567", "+97231234567" to "+97231234567", "+1 212 555 0123" to "+12125550123",
            "0044 20 7946 0958" to "+442079460958", "03-1234567" to null, "+0501234567" to null, "+123" to null,
            "05212345678" to null, "" to null,
        )
        phones.forEach { (input, want) -> assertEquals(input, want, ShuritContact.normalizePhone(input)) }
        // Email is trimmed and lower-cased; a missing or one-letter top-level part, an empty or
        // doubled dot label, a space and an overlong local part are all rejected.
        assertEquals("dana@example.co.il", ShuritContact.normalizeEmail(" Dana@Example.co.il "))
        for (bad in listOf("dana@example", "dana@example.c", "dana@.com", "dana@x..com", "da na@x.com",
                "a".repeat(115) + "@x.com")) {
            assertNull(bad, ShuritContact.normalizeEmail(bad))
        }
    }

    @Test
    fun strictJson() {
        assertTrue(ShuritJson.isObject(" \uFEFF {\"a\": [1, -2.5e3, true, null, {\"b\": \"\\u05e9\"}]} \n"))
        for (bad in listOf("{} x", "[1]", "{\"a\": .5}", "{\"a\": 1,}", "{\"a\": \"\t\"}", "{\"a\": tru}",
                "{'a': 1}", "{\"a\":\u00a01}")) {
            assertFalse(bad, ShuritJson.isObject(bad))
        }
        // Nesting is bounded at 64 levels.
        assertTrue(ShuritJson.isObject("{\"a\":" + "[".repeat(64) + "]".repeat(64) + "}"))
        assertFalse(ShuritJson.isObject("{\"a\":" + "[".repeat(65) + "]".repeat(65) + "}"))
        assertEquals(true, ShuritJson.topLevelValue("{\"ok\": false, \"ok\": true}", "ok"))
        assertEquals("ש", ShuritJson.topLevelValue("{\"k\": \"\\u05e9\"}", "k"))
        // A JSON null and a nested object both come back as the NULL marker, while a missing key,
        // trailing text or an empty object give null.
        assertSame(ShuritJson.NULL, ShuritJson.topLevelValue("{\"ok\": null}", "ok"))
        assertSame(ShuritJson.NULL, ShuritJson.topLevelValue("{\"ok\": {\"x\": 1}}", "ok"))
        assertNull(ShuritJson.topLevelValue("{\"x\": 1}", "ok"))
        assertNull(ShuritJson.topLevelValue("{\"ok\": true} trailing", "ok"))
        assertNull(ShuritJson.topLevelValue("{}", "ok"))
    }

    @Test
    fun netStatusAndBody() {
        BackendFixture().use { backend ->
            val unauthorized = ShuritNet.get("${backend.baseUrl}/api/access?game=gta6", mapOf("authorization" to "Bearer x"))
            // A non-2xx answer comes back as an object carrying its status in _status and the raw
            // text in _body, next to the parsed fields.
            assertEquals(401, unauthorized.getInt("_status"))
            assertEquals("unauthorized", unauthorized.getString("error"))
            assertEquals("{\"error\":\"unauthorized\"}", unauthorized.getString("_body"))

            // A non-SSE answer to a stream request arrives once as "json", with its status.
            val token = backend.pairApp()
            val events = ArrayList<Pair<String, JSONObject>>()
            // The fixture answers this stream request with plain JSON, so the callback gets one
            // "json" event, with the 402 paywall in it.
            ShuritNet.stream("${backend.baseUrl}/api/translate", JSONObject().put("text", "Go"),
                mapOf("authorization" to "Bearer $token")) { name, data -> events.add(name to data) }
            assertEquals(listOf("json"), events.map { it.first })
            assertEquals(402, events[0].second.getInt("_status"))
            assertEquals("paywall", events[0].second.getString("mode"))
        }
        // A leading BOM is skipped before parsing.
        val parsed = ShuritNet.parseObject("\uFEFF{\"_status\": 1, \"a\": 2}")
        assertEquals(2, parsed.getInt("a"))
        // Trailing text or a body that is not JSON leaves only _body.
        assertEquals(setOf("_body"), ShuritNet.parseObject("{\"a\": 2} x").keys().asSequence().toSet())
        assertEquals(setOf("_body"), ShuritNet.parseObject("<html>").keys().asSequence().toSet())
        // An unreachable host makes get throw rather than return a status object.
        assertTrue(runCatching { ShuritNet.get("https://127.0.0.1:1/api/me") }.isFailure)
    }

    @Test
    fun formatsRemainingTimeAndExpiresPairCodes() {
        // Seconds are split into hours, minutes and seconds: 3725 = 1 h 2 min 5 s gives 01:02:05;
        // hours can pass two digits, and negative values show as zero.
        assertEquals("01:02:05", ShuritAccess.formatRemaining(3725))
        assertEquals("100:00:00", ShuritAccess.formatRemaining(360_000))
        assertEquals("00:00:00", ShuritAccess.formatRemaining(-5))

        val app = RuntimeEnvironment.getApplication()
        // Empty before any code has been saved.
        assertEquals("", ShuritPrefs.pairCode(app))
        ShuritPrefs.savePairCode(app, "K7Q2XM")
        assertEquals("K7Q2XM", ShuritPrefs.pairCode(app))
        // Moved back in time: a minute before the 30 minutes are up it still counts, at 30 minutes it is gone.
        val prefs = app.getSharedPreferences("shurit", 0)
        val at = prefs.getLong("pairCodeAt", 0)
        // The save time is moved back by the window less 60 s, so the code is still valid; moving
        // it back by the whole window expires it.
        prefs.edit().putLong("pairCodeAt", at - ShuritPrefs.PS5_WINDOW_MS + 60_000).commit()
        assertEquals("K7Q2XM", ShuritPrefs.pairCode(app))
        prefs.edit().putLong("pairCodeAt", at - ShuritPrefs.PS5_WINDOW_MS).commit()
        assertEquals("", ShuritPrefs.pairCode(app))
    }
}
