/*
 * Functional interface for a destination that receives telemetry events.
 */
package com.lordetia.app.telemetry

internal fun interface TelemetrySink {
    fun event(event: TelemetryEvent)
}
