/*
 * Immutable telemetry record: an event name plus string-valued properties keyed by name.
 */
package com.lordetia.app.telemetry

internal data class TelemetryEvent(
    val name: String,
    val properties: Map<String, String>
)
