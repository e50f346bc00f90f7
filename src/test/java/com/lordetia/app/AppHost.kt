package com.lordetia.app

import android.app.Activity
import android.os.Looper
import com.lordetia.app.ui.MainActivity
import com.lordetia.app.ui.SplashActivity
import com.lordetia.app.vpn.AnyConnectVpnService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.device.AndroidStoresProvider
import stubs.device.ShadowVpnServiceBuilder

/**
 * The host's part, for the tests and the start: it registers the device's key and CA stores (with
 * the gateway's CA installed, as a user would), launches the app, plays the Dart side over the
 * channels, answers the VPN prompt and hands service intents to one AnyConnectVpnService.
 */
class AppHost(private val out: (String) -> Unit = {}) {
    val statuses = mutableListOf<Map<*, *>>()
    lateinit var main: ActivityController<MainActivity>
    val messenger get() = main.get().flutterEngine!!.dartExecutor.binaryMessenger
    private var service: ServiceController<AnyConnectVpnService>? = null
    private var startId = 0

    class Answer {
        @Volatile
        var value: String? = null
    }

    init {
        AndroidStoresProvider.install()
        val ca = File(System.getenv("GATEWAY_DIR") ?: "/tmp/quavelia-gateway", "ca.pem")
        if (ca.exists()) {
            KeyStore.getInstance("AndroidCAStore").apply { load(null) }
                .setCertificateEntry("user:gateway", CertificateFactory.getInstance("X.509").generateCertificate(ca.inputStream()))
        }
    }

    /** Launches the splash, lets its 1.5 s pass, starts MainActivity and listens for status. */
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(1_500)
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        messenger.listen(
            STATUS_CHANNEL,
            object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    statuses += event as Map<*, *>
                    out("status $event")
                }
            },
        )
        settle()
    }

    /** A call from the Dart side; its answer comes when the handler gives it. */
    fun send(channel: String, method: String, arguments: Map<String, Any>? = null): Answer {
        val answer = Answer()
        messenger.send(
            channel,
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) = answer("success $result")

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer("error $errorCode")

                override fun notImplemented() = answer("notImplemented")

                private fun answer(text: String) {
                    answer.value = text
                    out("$method -> $text")
                }
            },
        )
        return answer
    }

    fun call(method: String, arguments: Map<String, Any>? = null, channel: String = VPN_CHANNEL): String? =
        send(channel, method, arguments).also { settle() }.value

    /** Answers the VPN permission prompt that the app shows. */
    fun answerVpnPrompt(granted: Boolean) {
        val prompt = shadowOf(main.get()).nextStartedActivityForResult ?: return out("no VPN prompt is shown")
        shadowOf(main.get()).receiveResult(prompt.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
    }

    /** Lets time pass with the main looper running, while the session's thread works. */
    fun pass(millis: Long) {
        repeat((millis / STEP_MS).toInt()) {
            Thread.sleep(STEP_MS)
            idle(STEP_MS)
        }
    }

    /** Waits up to the timeout for the phase, and tells whether it came. */
    fun waitFor(phase: String, timeoutMs: Long = 15_000): Boolean {
        var waited = 0L
        while (statuses.lastOrNull()?.get("phase") != phase && waited < timeoutMs) {
            pass(STEP_MS)
            waited += STEP_MS
        }
        return statuses.lastOrNull()?.get("phase") == phase
    }

    /** Sends one IPv4/UDP datagram to 127.0.0.1 (the discard port) into the tunnel. */
    fun sendPacket() {
        val payload = "ping".toByteArray()
        val packet = ByteBuffer.allocate(28 + payload.size)
            .put(0x45).put(0).putShort((28 + payload.size).toShort()).putInt(0).put(64).put(17).putShort(0)
            .put(LOOPBACK).put(LOOPBACK)
            .putShort(9).putShort(9).putShort((8 + payload.size).toShort()).putShort(0).put(payload)
        var sum = 0
        for (i in 0 until 20 step 2) sum += packet.getShort(i).toInt() and 0xffff
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum shr 16)
        packet.putShort(10, sum.inv().toShort())
        out(if (ShadowVpnServiceBuilder.writePacket(packet.array())) "packet sent" else "no tunnel for the packet")
    }

    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** Runs the main looper and hands the started service intents to the one service instance. */
    private fun settle() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = application.nextStartedService
            if (intent != null) {
                val controller = service ?: Robolectric.buildService(AnyConnectVpnService::class.java, intent).create()
                service = controller
                controller.get().onStartCommand(intent, 0, ++startId)
            }
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
                it.destroy()
                service = null
            }
        } while (intent != null)
    }

    companion object {
        const val VPN_CHANNEL = "quavelia/vpn"
        const val STATUS_CHANNEL = "quavelia/vpn_status"
        const val INTEGRITY_CHANNEL = "quavelia/device_integrity"
        const val GATEWAY = "127.0.0.1:4443"
        private const val STEP_MS = 100L
        private val LOOPBACK = byteArrayOf(127, 0, 0, 1)
    }
}
