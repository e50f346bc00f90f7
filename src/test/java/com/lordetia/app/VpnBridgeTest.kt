/*
 * Drives the method channel through AppHost without a gateway session. It covers profile checks
 * and the busy refusal, the status stream, a refused VPN prompt, logout, telemetry consent, and
 * ConnectionStateStore's handling of stale request ids. Telemetry events are read back from the
 * log under tag FA. ConnectionStateStore is shared across tests, so each test starts the app first
 * and disconnects last to leave it idle.
 */
package com.lordetia.app

import android.content.Context
import com.lordetia.app.data.SecureProfileStore
import com.lordetia.app.telemetry.FirebaseTelemetrySink
import com.lordetia.app.telemetry.TelemetryEvent
import com.lordetia.app.vpn.ConnectionPhase
import com.lordetia.app.vpn.ConnectionStateStore
import com.lordetia.app.vpn.VpnTraffic
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VpnBridgeTest {
    private val host = AppHost()
    private val profile = mapOf("server" to AppHost.GATEWAY, "username" to "alice", "password" to "wonderland")

    @Before
    fun start() = host.start()

    @After
    fun leaveIdle() {
        host.call("disconnect")
    }

    @Test
    fun connectChecksTheProfileAndRefusesASecondAttempt() {
        // A blank password is refused before any attempt begins.
        assertEquals("error invalid_credentials", host.call("connect", profile + ("password" to " ")))
        assertEquals("success null", host.call("connect", profile))
        // connecting is published at once, before the prompt is answered.
        assertEquals("connecting", host.statuses.last()["phase"])
        // The permission prompt is still open.
        assertEquals("error vpn_busy", host.call("connect", profile))
    }

    @Test
    fun statusStreamGivesTheCurrentStateAtOnceAndStopsOnCancel() {
        // The stream sends the current phase as soon as it is listened to.
        assertEquals(listOf("idle"), host.statuses.map { it["phase"] })
        host.messenger.cancel(AppHost.STATUS_CHANNEL)
        host.call("connect", profile)
        // After the cancel, the connecting event no longer arrives, so only the first idle event
        // is there.
        assertEquals(1, host.statuses.size)
    }

    @Test
    fun refusedPermissionFailsTheAttempt() {
        host.call("connect", profile)
        host.answerVpnPrompt(granted = false)
        assertEquals("failed", host.statuses.last()["phase"])
        // A refused prompt finishes the attempt with the cancelled category.
        assertTrue(faLog().any { "vpn_attempt_finished" in it && "error_category=cancelled" in it })
    }

    @Test
    fun logoutWipesTheStoredProfile() {
        host.call("connect", profile)
        val context = RuntimeEnvironment.getApplication()
        assertEquals("alice", SecureProfileStore(context).load()!!.username)
        // Logout clears the stored profile and returns the state to idle.
        assertEquals("success null", host.call("logout"))
        assertNull(SecureProfileStore(context).load())
        assertEquals("idle", host.statuses.last()["phase"])
    }

    @Test
    fun telemetryConsentGatesEventsAndCollection() {
        // A call without the enabled argument is refused.
        assertEquals("error invalid_telemetry_consent", host.call("setTelemetryEnabled"))
        assertEquals("success null", host.call("setTelemetryEnabled", mapOf("enabled" to false)))
        assertEquals("success false", host.call("getTelemetryEnabled"))
        host.call("connect", profile)
        val context: Context = RuntimeEnvironment.getApplication()
        // While consent is off, even an event sent straight to the sink is dropped, so nothing
        // reaches the log.
        FirebaseTelemetrySink(context).event(TelemetryEvent("vpn_attempt_started", mapOf("stage" to "auth", "result" to "success")))
        assertEquals(emptyList<String>(), faLog())

        host.call("setTelemetryEnabled", mapOf("enabled" to true))
        host.call("disconnect")
        host.call("connect", profile)
        // Once consent is back on, only the new attempt's start is logged, with the lifecycle
        // stage.
        assertEquals(listOf("vpn_attempt_started {result=success, stage=lifecycle}"), faLog())
    }

    @Test
    fun stateStoreIgnoresStaleRequestsAndCountsTrafficOnlyWhileConnected() {
        // Each begin makes a new current id, so the first one is stale at once.
        val stale = ConnectionStateStore.begin().requestId
        val current = ConnectionStateStore.begin().requestId
        assertNull(ConnectionStateStore.publish(stale, ConnectionPhase.CONNECTED, "Connected"))
        // Traffic counts only while connected, so even the current id is refused before CONNECTED.
        assertNull(ConnectionStateStore.publishTraffic(current, VpnTraffic(uploadBytes = 5)))
        ConnectionStateStore.publish(current, ConnectionPhase.CONNECTED, "Connected")
        assertNull(ConnectionStateStore.publishTraffic(stale, VpnTraffic(uploadBytes = 5)))
        assertEquals(5L, ConnectionStateStore.publishTraffic(current, VpnTraffic(uploadBytes = 5))!!.traffic.uploadBytes)
        // Returns the shared store to idle for the tests that follow.
        ConnectionStateStore.publish(current, ConnectionPhase.IDLE, "Disconnected")
    }

    private fun faLog() = ShadowLog.getLogsForTag("FA").map { it.msg }
}
