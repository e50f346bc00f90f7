/*
 * Stores the telemetry opt-in flag in private shared preferences and treats an unset flag as
 * enabled. Every change is also passed to Firebase Analytics collection. Construction pushes the
 * stored value to Firebase at once, so collection matches the saved choice as soon as the store
 * exists.
 */
package com.lordetia.app.telemetry

import android.content.Context
import android.content.SharedPreferences

internal class TelemetryConsentStore(context: Context) : TelemetryConsent {
    private val applicationContext = context.applicationContext
    private val preferences = applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    init {
        FirebaseTelemetrySink.setAnalyticsCollectionEnabled(applicationContext, isEnabled())
    }

    override fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, true)

    fun setEnabled(enabled: Boolean) {
        // apply() writes to disk asynchronously, but isEnabled sees the new value at once from the
        // in-memory preferences.
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
        FirebaseTelemetrySink.setAnalyticsCollectionEnabled(applicationContext, enabled)
    }

    private companion object {
        const val PREFERENCES_NAME = "vpn_telemetry"
        const val KEY_ENABLED = "telemetry_enabled"
    }
}
