/*
 * Runs real sessions through the native bridge against the local gateway: a full connect, traffic
 * and disconnect, a wrong password, and a closed port. Each test connects through the channel,
 * grants the VPN prompt, then waits on the status stream. Fault events are read back from the log
 * under tag FA. Every test ends by disconnecting and waiting for idle.
 */
package com.lordetia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Sessions against the local gateway (scripts/gateway.sh) through the native bridge. */
@RunWith(RobolectricTestRunner::class)
class VpnSessionTest {
    private val host = AppHost()
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun start() = host.start()

    @After
    fun leaveIdle() {
        host.call("disconnect")
        host.waitFor("idle")
    }

    private fun connect(server: String, password: String) {
        host.call("connect", mapOf("server" to server, "username" to "alice", "password" to password))
        host.answerVpnPrompt(granted = true)
    }

    @Test
    fun sessionConnectsCountsTrafficAndDisconnects() {
        connect(AppHost.GATEWAY, "wonderland")
        assertTrue(host.waitFor("connected"))
        // The service's notification is the only one posted, and it carries the expected title.
        assertEquals(
            "VPN connection is active",
            shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE),
        )

        host.sendPacket()
        // 2.5 s gives the one-second traffic tick at least two runs to report the packet's bytes.
        host.pass(2_500)
        assertTrue((host.statuses.last()["upload_bytes"] as Long) > 0)

        host.call("disconnect")
        assertEquals("disconnecting", host.statuses.last()["phase"])
        assertTrue(host.waitFor("idle"))
        // Idle is published before the stop is posted to the main looper, so the notification only
        // goes once more time passes.
        host.pass(200)
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun wrongPasswordFailsWithAnAuthenticationCode() {
        connect(AppHost.GATEWAY, "looking-glass")
        assertTrue(host.waitFor("failed"))
        // The wrong password must end in a fault in the auth category with code -16.
        assertTrue(faults().any { "error_category=auth" in it && "error_code=-16" in it })
    }

    @Test
    fun closedPortFailsWithANetworkCode() {
        // Nothing listens on port 1 of the loopback, so the attempt fails with a network code.
        connect("127.0.0.1:1", "wonderland")
        assertTrue(host.waitFor("failed"))
        assertTrue(faults().any { "error_category=network" in it && "error_code=-8" in it })
    }

    private fun faults() = ShadowLog.getLogsForTag("FA").map { it.msg }.filter { it.startsWith("vpn_native_fault") }
}
