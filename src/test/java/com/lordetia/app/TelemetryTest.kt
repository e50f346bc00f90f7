/*
 * Checks VpnTelemetry and TelemetrySchema without Android. It covers the schema's rule that each
 * event name has a fixed key set and listed values, the mapping of native fault codes to stage,
 * category and result, the duration buckets, and the consent gate. Events land in a plain list
 * through the sink lambda, and consent is a mutable flag read at each send.
 */
package com.lordetia.app

import com.lordetia.app.telemetry.TelemetryEvent
import com.lordetia.app.telemetry.TelemetrySchema
import com.lordetia.app.telemetry.VpnTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TelemetryTest {
    private val events = mutableListOf<TelemetryEvent>()
    private var consent = true
    private val telemetry = VpnTelemetry({ consent }, events::add)

    @Test
    fun schemaAcceptsOnlyWholeKeySetsAndListedValues() {
        val finished = mapOf("stage" to "auth", "result" to "success", "duration_bucket" to "0_3s")
        assertTrue(TelemetrySchema.isValid(TelemetryEvent("vpn_attempt_finished", finished)))
        // Swapping duration_bucket for error_code changes the key set, and "handshake" is not a
        // listed stage, so each of these makes the event invalid.
        assertFalse(TelemetrySchema.isValid(TelemetryEvent("vpn_attempt_finished", finished - "duration_bucket" + ("error_code" to "-8"))))
        assertFalse(TelemetrySchema.isValid(TelemetryEvent("vpn_attempt_finished", finished + ("stage" to "handshake"))))
        assertFalse(TelemetrySchema.isValid(TelemetryEvent("vpn_unknown", finished)))
        val fault = finished + mapOf("result" to "failed", "error_code" to "-26", "error_category" to "network")
        // The same fault event is refused with -26 as its code and accepted with -1001.
        assertFalse(TelemetrySchema.isValid(TelemetryEvent("vpn_native_fault", fault)))
        assertTrue(TelemetrySchema.isValid(TelemetryEvent("vpn_native_fault", fault + ("error_code" to "-1001"))))
    }

    @Test
    fun faultsAreGroupedByCode() {
        val expected = mapOf(
            -16 to "auth auth failed", -13 to "cstp certificate failed", -9 to "lifecycle network failed",
            -10 to "lifecycle timeout failed", -25 to "tun tunnel failed", -23 to "lifecycle cancelled cancelled",
            -1000 to "lifecycle internal failed",
        )
        // Each code yields exactly one event, in the map's insertion order, so the two lists
        // compare entry by entry.
        expected.keys.forEach { telemetry.nativeFault(it, 0) }
        assertEquals(
            expected.values.toList(),
            events.map { with(it.properties) { "${get("stage")} ${get("error_category")} ${get("result")}" } },
        )
    }

    @Test
    fun durationsFallIntoBuckets() {
        // Each bucket includes its lower bound: 3000 starts 3_10s, 30000 starts 30_120s and 29999
        // stays in 10_30s. A negative duration lands in the first bucket.
        listOf(-5L, 2_999L, 3_000L, 29_999L, 30_000L, 120_000L).forEach {
            telemetry.attemptFinished(VpnTelemetry.Stage.LIFECYCLE, VpnTelemetry.Result.SUCCESS, 0, it)
        }
        assertEquals(
            listOf("0_3s", "0_3s", "3_10s", "10_30s", "30_120s", "120s_plus"),
            events.map { it.properties["duration_bucket"] },
        )
    }

    @Test
    fun nothingIsSentWithoutConsent() {
        // Consent is read at each call, so the first start is dropped and only the second is sent.
        consent = false
        telemetry.attemptStarted()
        consent = true
        telemetry.attemptStarted()
        assertEquals(1, events.size)
    }
}
