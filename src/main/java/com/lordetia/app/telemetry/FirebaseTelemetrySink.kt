/*
 * Forwards telemetry events to Firebase Analytics, putting each property into the event bundle as
 * a string parameter. Events rejected by TelemetrySchema.isValid are dropped without notice. Any
 * exception from Firebase, whether when logging or when toggling collection, is swallowed by
 * runCatching, so callers never see a failure.
 */
package com.lordetia.app.telemetry

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

internal class FirebaseTelemetrySink(
    context: Context
) : TelemetrySink {

    private val applicationContext = context.applicationContext

    override fun event(event: TelemetryEvent) {
        // This repeats the check in VpnTelemetry.emit, so the sink rejects invalid events whatever
        // handed them in.
        if (!TelemetrySchema.isValid(event)) {
            return
        }
        runCatching {
            FirebaseAnalytics.getInstance(applicationContext)
                .logEvent(
                    event.name,
                    Bundle().apply {
                        event.properties.forEach { (name, value) -> putString(name, value) }
                    }
                )
        }
    }

    companion object {
        fun setAnalyticsCollectionEnabled(context: Context, enabled: Boolean) {
            runCatching {
                FirebaseAnalytics.getInstance(context.applicationContext)
                    .setAnalyticsCollectionEnabled(enabled)
            }
        }
    }
}
