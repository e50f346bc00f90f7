/*
 * Runs a foreground VPN service that turns connect and disconnect intents into one native session,
 * and reports that session's life through ConnectionStateStore and telemetry. A connect intent
 * builds a profile and a Session, posts the foreground notification, then runs the blocking native
 * connect on its own thread. It hands that call the Session as callbacks and a PEM bundle of the
 * device's CA store. The native side calls back into the Session to build the tun interface,
 * protect sockets and report start, traffic, errors and stop. The main handler runs the traffic
 * tick and the final stop, which only the current session may trigger.
 */
package com.lordetia.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.lordetia.app.R
import com.lordetia.app.data.ConnectionProfile
import com.lordetia.app.nativebridge.NativeVpnClient
import com.lordetia.app.telemetry.FirebaseTelemetrySink
import com.lordetia.app.telemetry.TelemetryConsentStore
import com.lordetia.app.telemetry.VpnTelemetry
import java.io.IOException
import java.net.InetAddress
import java.security.KeyStore

/**
 * Runs the VPN session of one connection attempt through the native bridge, in the foreground.
 * Every state goes through ConnectionStateStore under the request id that the intent carries.
 */
class AnyConnectVpnService : VpnService() {
    /**
     * Main-looper handler. Native callbacks arrive on the session thread, so the traffic tick and
     * the session's final stop are posted here to run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set in onCreate, which Android runs before any onStartCommand, because it needs the
     * application context.
     */
    private lateinit var telemetry: VpnTelemetry
    /**
     * The session of the latest connect. onNativeStopped clears it only if it is still the same
     * object, so an older session ending late cannot stop a newer one.
     */
    private var session: Session? = null

    /**
     * Asks the native side for traffic counters once a second, for as long as the state is
     * CONNECTED.
     */
    private val trafficTick =
        object : Runnable {
            override fun run() {
                // The tick reposts itself only while CONNECTED, so any other phase ends the loop
                // without an explicit cancel.
                if (ConnectionStateStore.current().phase == ConnectionPhase.CONNECTED) {
                    NativeVpnClient.requestTrafficStats()
                    mainHandler.postDelayed(this, TRAFFIC_INTERVAL_MS)
                }
            }
        }

    override fun onCreate() {
        super.onCreate()
        telemetry = VpnTelemetry(
            consent = TelemetryConsentStore(applicationContext),
            sink = FirebaseTelemetrySink(applicationContext),
        )
    }

    /**
     * Only the two known actions do anything; a null intent or any other action just returns.
     * START_NOT_STICKY keeps the system from restarting a killed service with a null intent, so a
     * lost session is not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect(intent)
            // A disconnect intent without an id reads as 0L.
            ACTION_DISCONNECT -> disconnect(intent.getLongExtra(EXTRA_REQUEST_ID, 0L))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Drops a pending tick so it cannot run after the service is gone.
        mainHandler.removeCallbacks(trafficTick)
        super.onDestroy()
    }

    private fun connect(intent: Intent) {
        // Missing extras become empty strings rather than null; the profile is not checked here.
        val profile = ConnectionProfile(
            intent.getStringExtra(EXTRA_SERVER).orEmpty(),
            intent.getStringExtra(EXTRA_USERNAME).orEmpty(),
            intent.getStringExtra(EXTRA_PASSWORD).orEmpty(),
        )
        // A missing start time reads as 0, and then elapsedMs counts from boot rather than from
        // the attempt.
        val current = Session(
            intent.getLongExtra(EXTRA_REQUEST_ID, 0L),
            intent.getLongExtra(EXTRA_ATTEMPT_STARTED_AT_MS, 0L),
        )
        // Stored before the thread starts, so that onNativeStopped's identity check sees this
        // session as the current one.
        session = current
        // The notification goes up before the native thread starts, so the service is in the
        // foreground for the whole session until stop() removes it.
        startForeground(NOTIFICATION_ID, notification())
        // The native call lasts the whole session, so it gets a thread of its own.
        Thread({ NativeVpnClient.connect(profile, caBundle(), current) }, "vpn-session").start()
    }

    /**
     * A stale request id changes nothing. With no native session to cancel, the state is IDLE at
     * once; otherwise onNativeStopped brings it there.
     */
    private fun disconnect(requestId: Long) {
        // publish returns null for a request id that is no longer current, which ends the call
        // here before anything is cancelled.
        ConnectionStateStore.publish(requestId, ConnectionPhase.DISCONNECTING, "Disconnecting")
            ?: return
        if (!NativeVpnClient.disconnect()) {
            ConnectionStateStore.publish(requestId, ConnectionPhase.IDLE, "Disconnected")
            // This path does not go through onNativeStopped, so the session field is left as it
            // is.
            stop()
        }
    }

    private fun stop() {
        // Removes the notification together with the foreground status before stopSelf ends the
        // service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Creating a channel whose id already exists keeps that channel, so calling this on every
     * connect is harmless. IMPORTANCE_LOW shows it without sound.
     */
    private fun notification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setSmallIcon(R.drawable.ic_launcher_mark)
            .setOngoing(true)
            .build()
    }

    /**
     * The CA certificates of Android's CA store as PEM. The native TLS side can't read that store,
     * so it trusts these beside the system's.
     */
    private fun caBundle(): String {
        // load(null) opens the platform CA store, whose aliases cover both system and
        // user-installed certificates.
        val store = KeyStore.getInstance(ANDROID_CA_STORE).apply { load(null) }
        // Each DER certificate becomes one PEM block. Base64.DEFAULT wraps lines and ends with a
        // newline, so the END line starts on a line of its own. Aliases without a certificate are
        // dropped.
        return store.aliases().toList().mapNotNull(store::getCertificate).joinToString("") {
            "-----BEGIN CERTIFICATE-----\n" +
                Base64.encodeToString(it.encoded, Base64.DEFAULT) +
                "-----END CERTIFICATE-----\n"
        }
    }

    /** The native callbacks of one session. They run on the session's thread. */
    private inner class Session(
        private val requestId: Long,
        private val attemptStartedAtMs: Long,
    ) : NativeVpnClient.Callbacks {
        /**
         * The committed interface. It stays open for the session and is closed when replaced or
         * when the session stops.
         */
        private var tunnel: ParcelFileDescriptor? = null
        /**
         * Established but not yet committed; finishTunnelConfiguration either promotes or closes
         * it.
         */
        private var pendingTunnel: ParcelFileDescriptor? = null
        /**
         * Set by the first start only. It marks later starts as reconnects and keeps an error
         * after connecting from finishing the attempt a second time.
         */
        private var connected = false
        /**
         * The last native error code. It is never reset, and a nonzero value keeps onNativeStopped
         * from overwriting FAILED with IDLE.
         */
        private var errorCode = 0
        /**
         * The last counters and their time. Each traffic report computes its rates from the
         * difference to these.
         */
        private var sampledRxBytes = 0L
        private var sampledTxBytes = 0L
        private var sampledAtMs = 0L

        /**
         * Measured on SystemClock.elapsedRealtime, so the start time must come from that clock.
         * The result is coerced to at least 0, so a start time later than now gives 0 rather than
         * a negative duration.
         */
        private fun elapsedMs() = (SystemClock.elapsedRealtime() - attemptStartedAtMs).coerceAtLeast(0)

        /**
         * Builds the interface from the native side's parameters and returns its raw fd for the
         * native code to read and write. The descriptor stays owned here as pendingTunnel until
         * finishTunnelConfiguration decides its fate.
         */
        override fun establishTunnel(
            address: String,
            netmask: String,
            dnsServers: Array<String>,
            routes: Array<String>,
            mtu: Int,
        ): Int {
            val configuration = TunnelConfiguration(
                ipv4Address = address,
                ipv4PrefixLength = prefixLength(netmask),
                routes = routes.map {
                    TunnelConfiguration.Route(it.substringBefore('/'), prefixLength(it.substringAfter('/', "32")))
                },
                dnsServers = dnsServers.toList(),
                mtu = mtu,
            )
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName(configuration.ipv4Address), configuration.ipv4PrefixLength)
                .setMtu(configuration.mtu)
            configuration.routes.forEach { builder.addRoute(InetAddress.getByName(it.address), it.prefixLength) }
            configuration.dnsServers.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
            // establish() returns null when the app is not prepared as the VPN; that case becomes
            // an IOException.
            val established = builder.establish() ?: throw IOException("No VPN interface was established")
            pendingTunnel = established
            // Only the int crosses over. The ParcelFileDescriptor keeps ownership, so the fd stays
            // valid until this side closes it.
            return established.fd
        }

        /**
         * Without a pending interface there is nothing to keep or discard, so the result is false.
         */
        override fun finishTunnelConfiguration(commit: Boolean): Boolean {
            val established = pendingTunnel ?: return false
            pendingTunnel = null
            if (!commit) {
                established.close()
                return false
            }
            // The new interface is stored before the old one is closed, so the field never holds a
            // closed descriptor. Only a replacement counts as a reconfiguration; the first commit
            // does not.
            val previous = tunnel
            tunnel = established
            previous?.close()
            if (previous != null) {
                telemetry.nativeEvent(VpnTelemetry.NativeEvent.TUNNEL_RECONFIGURED, 0, elapsedMs())
            }
            return true
        }

        /**
         * Keeps the native side's own socket out of the tunnel, so its traffic does not loop back
         * into the VPN.
         */
        override fun protectSocket(socketFd: Int): Boolean = protect(socketFd)

        /**
         * The first start publishes CONNECTED, finishes the attempt as a success and starts the
         * tick. A later start only records a reconnect and leaves the state as it is.
         */
        override fun onNativeSessionStarted() {
            if (connected) {
                telemetry.nativeEvent(VpnTelemetry.NativeEvent.RECONNECTED, 0, elapsedMs())
                return
            }
            connected = true
            // The rate baseline starts at connect time with zero counters, so the first report's
            // rate is the total bytes over the time since connecting.
            sampledAtMs = SystemClock.elapsedRealtime()
            ConnectionStateStore.publish(requestId, ConnectionPhase.CONNECTED, "Connected")
            telemetry.attemptFinished(VpnTelemetry.Stage.LIFECYCLE, VpnTelemetry.Result.SUCCESS, 0, elapsedMs())
            telemetry.nativeEvent(VpnTelemetry.NativeEvent.CONNECTED, 0, elapsedMs())
            // Posted to the main handler because this runs on the session thread; from then on the
            // tick repeats itself.
            mainHandler.postDelayed(trafficTick, TRAFFIC_INTERVAL_MS)
        }

        override fun onNativeTraffic(rxBytes: Long, txBytes: Long) {
            val now = SystemClock.elapsedRealtime()
            // Rates are byte differences scaled to one second. For example, 3000 more bytes over
            // 1500 ms gives 3000 * 1000 / 1500 = 2000 B/s. The interval is at least 1 ms, so two
            // reports in the same millisecond do not divide by zero.
            val intervalMs = (now - sampledAtMs).coerceAtLeast(1)
            ConnectionStateStore.publishTraffic(
                requestId,
                VpnTraffic(
                    uploadBytes = txBytes,
                    downloadBytes = rxBytes,
                    uploadBytesPerSecond = (txBytes - sampledTxBytes) * 1_000 / intervalMs,
                    downloadBytesPerSecond = (rxBytes - sampledRxBytes) * 1_000 / intervalMs,
                ),
            )
            // The baseline moves only after publishing, so the next report measures from this one.
            sampledRxBytes = rxBytes
            sampledTxBytes = txBytes
            sampledAtMs = now
        }

        override fun onNativeEvent(level: Int, message: String) {
            // The level is not used; every native event logs at info.
            Log.i(TAG, message)
        }

        /**
         * Every error publishes FAILED and records a fault. Only an error before the first start
         * also finishes the attempt, as a failure typed by the code; a connected attempt was
         * already finished as a success.
         */
        override fun onNativeError(code: Int, message: String) {
            errorCode = code
            ConnectionStateStore.publish(requestId, ConnectionPhase.FAILED, message)
            telemetry.nativeFault(code, elapsedMs())
            if (!connected) {
                telemetry.attemptFinished(telemetry.stageFor(code), telemetry.resultFor(code), code, elapsedMs())
            }
        }

        /** A failed attempt stays FAILED; any other end of the session is IDLE. */
        override fun onNativeStopped() {
            // Only a session that had connected reports a disconnect, carrying the last error code
            // or 0.
            if (connected) {
                telemetry.nativeEvent(VpnTelemetry.NativeEvent.DISCONNECTED, errorCode, elapsedMs())
            }
            if (errorCode == 0) {
                ConnectionStateStore.publish(requestId, ConnectionPhase.IDLE, "Disconnected")
            }
            // Closes an uncommitted interface as well, so neither descriptor outlives the native
            // session.
            pendingTunnel?.close()
            tunnel?.close()
            // The check and the stop run on the main thread, in order with connect. A session that
            // a newer connect has replaced leaves both the service and the newer session alone.
            mainHandler.post {
                if (session === this) {
                    session = null
                    stop()
                }
            }
        }
    }

    companion object {
        private const val TAG = "AnyConnectVpnService"
        private const val ACTION_CONNECT = "com.lordetia.app.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "com.lordetia.app.vpn.DISCONNECT"
        private const val EXTRA_SERVER = "server"
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_PASSWORD = "password"
        private const val EXTRA_REQUEST_ID = "request_id"
        private const val EXTRA_ATTEMPT_STARTED_AT_MS = "attempt_started_at_ms"
        private const val CHANNEL_ID = "vpn"
        /**
         * Must be nonzero, because startForeground rejects 0.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * The tick's period, and also the first delay after connecting.
         */
        private const val TRAFFIC_INTERVAL_MS = 1_000L
        /**
         * The provider name under which Android exposes its system and user CA certificates.
         */
        private const val ANDROID_CA_STORE = "AndroidCAStore"

        /**
         * The profile's credentials travel as plain string extras, read back by connect under the
         * same keys.
         */
        fun connectIntent(
            context: Context,
            profile: ConnectionProfile,
            requestId: Long,
            attemptStartedAtMs: Long,
        ): Intent =
            Intent(context, AnyConnectVpnService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_SERVER, profile.server)
                .putExtra(EXTRA_USERNAME, profile.username)
                .putExtra(EXTRA_PASSWORD, profile.password)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_ATTEMPT_STARTED_AT_MS, attemptStartedAtMs)

        /**
         * Only the request id travels, and disconnect acts only while that id is still current.
         */
        fun disconnectIntent(context: Context, requestId: Long): Intent =
            Intent(context, AnyConnectVpnService::class.java)
                .setAction(ACTION_DISCONNECT)
                .putExtra(EXTRA_REQUEST_ID, requestId)

        /** A netmask in dotted form, or a prefix length, as a CIDR prefix length. */
        private fun prefixLength(mask: String): Int =
            if ('.' in mask) mask.split('.').sumOf { Integer.bitCount(it.toInt()) } else mask.toInt()
    }
}
