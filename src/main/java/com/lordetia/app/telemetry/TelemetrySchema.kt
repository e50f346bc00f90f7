/*
 * Allowlist that decides whether a telemetry event may be sent. Each event name maps to one or
 * more permitted key sets. isValid first requires the event's keys to equal one of those sets
 * exactly, then checks every value against a fixed vocabulary for its key.
 */
package com.lordetia.app.telemetry

internal object TelemetrySchema {
    private val basicProperties = setOf("stage", "result")
    private val successProperties = basicProperties + "duration_bucket"
    private val diagnosticProperties = successProperties + setOf("error_code", "error_category")

    /**
     * vpn_attempt_finished accepts either the three-key success shape or the five-key diagnostic
     * shape; every other name accepts a single shape.
     */
    private val eventProperties = mapOf(
        "vpn_permission_result" to setOf(basicProperties),
        "vpn_attempt_started" to setOf(basicProperties),
        "vpn_attempt_finished" to setOf(successProperties, diagnosticProperties),
        "vpn_connected" to setOf(successProperties),
        "vpn_reconnect_finished" to setOf(successProperties),
        "vpn_disconnected" to setOf(diagnosticProperties),
        "vpn_tun_reconfigured" to setOf(successProperties),
        "vpn_native_fault" to setOf(diagnosticProperties)
    )

    private val stages = setOf("permission", "auth", "cstp", "dtls", "tun", "reconnect", "lifecycle")
    private val results = setOf("success", "failed", "cancelled")
    private val errorCategories = setOf(
        "auth",
        "certificate",
        "network",
        "timeout",
        "tunnel",
        "internal",
        "cancelled"
    )
    private val durationBuckets = setOf("0_3s", "3_10s", "10_30s", "30_120s", "120s_plus")
    /**
     * Covers 0 down to -25 plus three extra codes. A non-numeric value becomes null and fails, as
     * does an unlisted code such as -26.
     */
    private val errorCodes = (-25..0).toSet() + setOf(-1000, -1001, -1002)

    // An event passes only if its key set exactly matches an allowed set and every value is allowlisted.
    fun isValid(event: TelemetryEvent): Boolean {
        val allowedProperties = eventProperties[event.name] ?: return false
        // This compares whole sets, so a missing or extra key fails; for example, stage and result
        // alone are rejected for vpn_connected.
        if (event.properties.keys !in allowedProperties) {
            return false
        }

        return event.properties.entries.all { (name, value) ->
            when (name) {
                "stage" -> stages.contains(value)
                "result" -> results.contains(value)
                "error_code" -> value.toIntOrNull() in errorCodes
                "error_category" -> errorCategories.contains(value)
                "duration_bucket" -> durationBuckets.contains(value)
                else -> false
            }
        }
    }
}
