/*
 * Connects Flutter to the VPN service: a method channel handles connect, disconnect, logout and
 * telemetry consent, and an event channel streams ConnectionStateStore updates as maps. A connect
 * call saves the profile and opens a new attempt in ConnectionStateStore. It then either starts
 * AnyConnectVpnService at once or, when the system needs VPN consent, parks the profile and
 * request id until onActivityResult. Telemetry records the attempt start, the permission result
 * and a cancelled finish. The owning activity must forward activity results and call dispose.
 */
package com.lordetia.app.ui

import android.app.Activity
import android.net.VpnService
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.lordetia.app.data.ConnectionProfile
import com.lordetia.app.data.SecureProfileStore
import com.lordetia.app.telemetry.FirebaseTelemetrySink
import com.lordetia.app.telemetry.TelemetryConsentStore
import com.lordetia.app.telemetry.VpnTelemetry
import com.lordetia.app.vpn.AnyConnectVpnService
import com.lordetia.app.vpn.ConnectionPhase
import com.lordetia.app.vpn.ConnectionStateStore
import com.lordetia.app.vpn.ConnectionUiState
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class VpnBridge(
    private val activity: Activity,
    engine: FlutterEngine,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
    private val eventChannel = EventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
    private val profileStore = SecureProfileStore(activity)
    private val telemetryConsentStore = TelemetryConsentStore(activity.applicationContext)
    private val telemetry = VpnTelemetry(
        consent = telemetryConsentStore,
        sink = FirebaseTelemetrySink(activity.applicationContext),
    )
    private var eventSink: EventChannel.EventSink? = null
    /**
     * pendingProfile, pendingRequestId and pendingAttemptStartedAtMs hold a connect attempt
     * waiting on the consent dialog; a request id of 0 means none is pending.
     */
    private var pendingProfile: ConnectionProfile? = null
    private var pendingRequestId = 0L
    private var pendingAttemptStartedAtMs = 0L
    /**
     * Tracks whether stateListener is subscribed, so repeated onListen calls do not subscribe it
     * twice.
     */
    private var listening = false
    /**
     * Kept as one function reference so that unsubscribe receives the same object that subscribe
     * did.
     */
    private val stateListener: (ConnectionUiState) -> Unit = ::emit

    fun register() {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    fun dispose() {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        stopListening()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> connect(call, result)
            "disconnect" -> {
                disconnectCurrentConnection()
                result.success(null)
            }
            "logout" -> {
                disconnectCurrentConnection()
                // Logout also removes the stored profile after stopping any connection.
                profileStore.clear()
                result.success(null)
            }
            "getTelemetryEnabled" -> result.success(telemetryConsentStore.isEnabled())
            "setTelemetryEnabled" -> {
                val enabled = call.argument<Boolean>("enabled")
                if (enabled == null) {
                    result.error(
                        "invalid_telemetry_consent",
                        "A telemetry consent value is required",
                        null,
                    )
                } else {
                    telemetryConsentStore.setEnabled(enabled)
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        if (!listening) {
            ConnectionStateStore.subscribe(stateListener)
            listening = true
        }
        // Sends the current state right away so a new listener does not wait for the next change.
        emit(ConnectionStateStore.current())
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        stopListening()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Returns false for other request codes so that MainActivity passes them to the
        // superclass.
        if (requestCode != VPN_PERMISSION_REQUEST) return false

        val profile = pendingProfile
        val requestId = pendingRequestId
        val attemptStartedAtMs = pendingAttemptStartedAtMs
        // Pending fields are cleared before any branch, so each consent result is used at most
        // once.
        pendingProfile = null
        pendingRequestId = 0L
        pendingAttemptStartedAtMs = 0L
        // A result with nothing pending, for example after disconnect cleared it, is still
        // reported as handled but otherwise ignored.
        if (profile == null || requestId == 0L) return true

        val granted = resultCode == Activity.RESULT_OK
        telemetry.permissionResult(granted)
        if (!granted) {
            // Elapsed time since the attempt started is clamped so the reported duration is never
            // negative.
            telemetry.attemptFinished(
                stage = VpnTelemetry.Stage.PERMISSION,
                result = VpnTelemetry.Result.CANCELLED,
                errorCode = ERROR_CANCELLED,
                elapsedMs = (SystemClock.elapsedRealtime() - attemptStartedAtMs)
                    .coerceAtLeast(0),
            )
            // Publishes FAILED under this attempt's request id so Dart listeners see the refused
            // permission.
            ConnectionStateStore.publish(
                requestId,
                ConnectionPhase.FAILED,
                "VPN permission was not granted",
            )
            return true
        }

        startVpn(profile, requestId, attemptStartedAtMs)
        return true
    }

    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        // A consent dialog still open, or a phase of CONNECTING, CONNECTED or DISCONNECTING, makes
        // a second connect fail with vpn_busy.
        if (pendingRequestId != 0L || isConnectionBusy()) {
            result.error("vpn_busy", "A VPN connection is already active", null)
            return
        }

        val profile =
            ConnectionProfile.from(
                server = call.argument("server"),
                username = call.argument("username"),
                password = call.argument("password"),
            )
        // ConnectionProfile.from returning null means nothing is saved, begun or started.
        if (profile == null) {
            result.error(
                "invalid_credentials",
                "VPN server, username, and password are required",
                null,
            )
            return
        }
        profileStore.save(profile)

        val attemptStartedAtMs = SystemClock.elapsedRealtime()
        // The request id from begin is passed to the service or the pending fields, tagging
        // everything that follows with this attempt.
        val state = ConnectionStateStore.begin()
        telemetry.attemptStarted()
        // VpnService.prepare returns null when consent is already granted, so the service starts
        // without a dialog; otherwise the intent is launched and the attempt resumes in
        // onActivityResult.
        val consentIntent = VpnService.prepare(activity)
        if (consentIntent == null) {
            telemetry.permissionResult(true)
            startVpn(profile, state.requestId, attemptStartedAtMs)
        } else {
            pendingProfile = profile
            pendingRequestId = state.requestId
            pendingAttemptStartedAtMs = attemptStartedAtMs
            @Suppress("DEPRECATION")
            activity.startActivityForResult(consentIntent, VPN_PERMISSION_REQUEST)
        }
        // Success only means the attempt was started or parked; progress and failure reach Dart
        // through the event channel.
        result.success(null)
    }

    private fun startVpn(
        profile: ConnectionProfile,
        requestId: Long,
        attemptStartedAtMs: Long,
    ) {
        // Uses startForegroundService, which on newer Android versions requires the started
        // service to call startForeground promptly.
        ContextCompat.startForegroundService(
            activity,
            AnyConnectVpnService.connectIntent(
                activity,
                profile,
                requestId,
                attemptStartedAtMs,
            ),
        )
    }

    private fun disconnectCurrentConnection() {
        // Clearing the pending fields first means a consent result arriving later is ignored.
        pendingProfile = null
        pendingRequestId = 0L
        pendingAttemptStartedAtMs = 0L
        val current = ConnectionStateStore.current()
        // A disconnect intent is sent only when an attempt exists and is not IDLE, so FAILED still
        // triggers one.
        if (current.requestId != 0L && current.phase != ConnectionPhase.IDLE) {
            activity.startService(
                AnyConnectVpnService.disconnectIntent(activity, current.requestId),
            )
        }
    }

    /**
     * The when covers every phase without else; only IDLE and FAILED allow a new connect.
     */
    private fun isConnectionBusy(): Boolean =
        when (ConnectionStateStore.current().phase) {
            ConnectionPhase.CONNECTING,
            ConnectionPhase.CONNECTED,
            ConnectionPhase.DISCONNECTING -> true

            ConnectionPhase.IDLE,
            ConnectionPhase.FAILED -> false
        }

    /**
     * Phase goes out as the lowercase enum name, so CONNECTED becomes "connected"; nothing is sent
     * while no Dart listener is attached.
     */
    private fun emit(state: ConnectionUiState) {
        eventSink?.success(
            mapOf(
                "phase" to state.phase.name.lowercase(),
                "upload_bytes" to state.traffic.uploadBytes,
                "download_bytes" to state.traffic.downloadBytes,
                "upload_bytes_per_second" to state.traffic.uploadBytesPerSecond,
                "download_bytes_per_second" to state.traffic.downloadBytesPerSecond,
            ),
        )
    }

    private fun stopListening() {
        // The guard lets dispose run after onCancel without unsubscribing twice.
        if (!listening) return
        ConnectionStateStore.unsubscribe(stateListener)
        listening = false
    }

    private companion object {
        const val METHOD_CHANNEL = "quavelia/vpn"
        const val EVENT_CHANNEL = "quavelia/vpn_status"
        const val VPN_PERMISSION_REQUEST = 41
        const val ERROR_CANCELLED = -23
    }
}
