/*
 * Functional interface that answers whether telemetry may currently be sent.
 */
package com.lordetia.app.telemetry

internal fun interface TelemetryConsent {
    fun isEnabled(): Boolean
}
