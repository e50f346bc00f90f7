/*
 * Checks the splash's delayed hand-off to MainActivity, that channel handlers answer while the
 * activity lives and are dropped with it, and that integrity tokens come from one provider
 * prepared when the handlers register. The splash tests move the main looper's clock by hand. The
 * others run the whole app through AppHost.
 */
package com.lordetia.app

import android.os.Looper
import com.lordetia.app.AppHost.Companion.INTEGRITY_CHANNEL
import com.lordetia.app.ui.MainActivity
import com.lordetia.app.ui.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val host = AppHost()

    @Test
    fun splashStartsMainActivityAfterItsDelay() {
        // Only created, so that no frame moves the clock before the delay is measured.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create()
        // 1499 ms is one short of the delay, so nothing has started yet; the next millisecond
        // crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_499))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        assertTrue(splash.get().isFinishing)
    }

    @Test
    fun splashLeftEarlyStartsNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Leaving the splash at 500 ms must cancel its pending start, so even two more seconds
        // start nothing.
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun unknownMethodsAnswerNotImplementedAndHandlersGoOnDestroy() {
        host.start()
        assertEquals("notImplemented", host.call("fly"))
        assertEquals("success true", host.call("getTelemetryEnabled"))
        // Once MainActivity is destroyed the channel has no handler, so a method that answered
        // before now reads as notImplemented.
        host.main.pause().stop().destroy()
        assertEquals("notImplemented", host.call("getTelemetryEnabled"))
    }

    @Test
    fun integrityTokensComeFromOnePreparedProvider() {
        host.start()
        // Both requests arrive while the provider prepared at registration is still pending.
        val first = host.send(INTEGRITY_CHANNEL, "requestToken", mapOf("request_hash" to " abc "))
        val second = host.send(INTEGRITY_CHANNEL, "requestToken", mapOf("request_hash" to "def"))
        // Neither request is answered until the main looper runs the provider's preparation; then
        // both are answered.
        assertNull(first.value)
        shadowOf(Looper.getMainLooper()).idle()
        // The hash is trimmed before it goes into the token, and a hash of only spaces is refused
        // as invalid_argument.
        assertEquals("success unverified;package=com.lordetia.app;project=0;hash=abc", first.value)
        assertEquals("success unverified;package=com.lordetia.app;project=0;hash=def", second.value)
        assertEquals("error invalid_argument", host.call("requestToken", mapOf("request_hash" to "  "), INTEGRITY_CHANNEL))
    }
}
