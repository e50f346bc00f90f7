/*
 * Turns VPN lifecycle moments and native error codes into coarse, allowlisted telemetry events.
 * Public methods build either the three-key success map or the five-key diagnostic map and pass it
 * to emit. emit sends the event to the sink only when consent is enabled and TelemetrySchema
 * accepts it. Elapsed times are reduced to duration buckets, and error codes are mapped to stages,
 * results and categories.
 */
package com.lordetia.app.telemetry

internal class VpnTelemetry(
    private val consent: TelemetryConsent,
    private val sink: TelemetrySink
) {
    /**
     * Each wireValue must appear in TelemetrySchema's stage set, or every event that uses that
     * stage is dropped.
     */
    enum class Stage(val wireValue: String) {
        PERMISSION("permission"),
        AUTH("auth"),
        CSTP("cstp"),
        DTLS("dtls"),
        TUN("tun"),
        RECONNECT("reconnect"),
        LIFECYCLE("lifecycle")
    }

    enum class Result(val wireValue: String) {
        SUCCESS("success"),
        FAILED("failed"),
        CANCELLED("cancelled")
    }

    internal enum class NativeEvent {
        CONNECTED,
        DISCONNECTED,
        RECONNECTED,
        TUNNEL_RECONFIGURED,
        LOG
    }

    /**
     * A denied permission is reported as cancelled, not failed.
     */
    fun permissionResult(granted: Boolean) {
        emit(
            "vpn_permission_result",
            mapOf(
                "stage" to Stage.PERMISSION.wireValue,
                "result" to if (granted) Result.SUCCESS.wireValue else Result.CANCELLED.wireValue
            )
        )
    }

    fun attemptStarted() {
        emit(
            "vpn_attempt_started",
            mapOf(
                "stage" to Stage.LIFECYCLE.wireValue,
                "result" to Result.SUCCESS.wireValue
            )
        )
    }

    fun attemptFinished(stage: Stage, result: Result, errorCode: Int, elapsedMs: Long) {
        // On success errorCode is ignored and no code or category is sent; any other result sends
        // the diagnostic shape, which the schema allows for this event.
        val properties = if (result == Result.SUCCESS) {
            successProperties(stage, elapsedMs)
        } else {
            diagnosticProperties(stage, result, errorCode, elapsedMs)
        }
        emit("vpn_attempt_finished", properties)
    }

    fun nativeEvent(type: NativeEvent, errorCode: Int, elapsedMs: Long) {
        when (type) {
            NativeEvent.CONNECTED -> emitSuccess("vpn_connected", Stage.LIFECYCLE, elapsedMs)
            NativeEvent.RECONNECTED -> emitSuccess("vpn_reconnect_finished", Stage.RECONNECT, elapsedMs)
            // Code 0 is reported as success but still in the diagnostic shape, with category
            // internal, because 0 is in no error set.
            NativeEvent.DISCONNECTED -> emit(
                "vpn_disconnected",
                diagnosticProperties(
                    stage = Stage.LIFECYCLE,
                    result = if (errorCode == 0) Result.SUCCESS else resultFor(errorCode),
                    errorCode = errorCode,
                    elapsedMs = elapsedMs
                )
            )
            NativeEvent.TUNNEL_RECONFIGURED -> emitSuccess("vpn_tun_reconfigured", Stage.TUN, elapsedMs)
            NativeEvent.LOG -> Unit
        }
    }

    /**
     * Stage, result and category all come from the code; for example, -23 gives stage lifecycle,
     * result cancelled and category cancelled.
     */
    fun nativeFault(errorCode: Int, elapsedMs: Long) {
        emit(
            "vpn_native_fault",
            diagnosticProperties(
                stage = stageFor(errorCode),
                result = resultFor(errorCode),
                errorCode = errorCode,
                elapsedMs = elapsedMs
            )
        )
    }

    private fun emitSuccess(name: String, stage: Stage, elapsedMs: Long) {
        emit(name, successProperties(stage, elapsedMs))
    }

    private fun emit(name: String, properties: Map<String, String>) {
        val event = TelemetryEvent(name, properties)
        // Consent is queried on every call rather than cached, so a change applies to the next
        // event.
        if (consent.isEnabled() && TelemetrySchema.isValid(event)) {
            sink.event(event)
        }
    }

    private fun successProperties(stage: Stage, elapsedMs: Long) = mapOf(
        "stage" to stage.wireValue,
        "result" to Result.SUCCESS.wireValue,
        "duration_bucket" to durationBucket(elapsedMs)
    )

    private fun diagnosticProperties(
        stage: Stage,
        result: Result,
        errorCode: Int,
        elapsedMs: Long
    ) = mapOf(
        "stage" to stage.wireValue,
        "result" to result.wireValue,
        "error_code" to errorCode.toString(),
        "error_category" to errorCategory(errorCode),
        "duration_bucket" to durationBucket(elapsedMs)
    )

    fun resultFor(errorCode: Int) =
        if (errorCode == ERROR_CANCELLED) Result.CANCELLED else Result.FAILED

    /**
     * Only auth, certificate and tunnel codes get their own stage, and certificate codes report
     * cstp; network and timeout codes fall back to lifecycle.
     */
    fun stageFor(errorCode: Int): Stage = when (errorCode) {
        in ERROR_AUTHENTICATION -> Stage.AUTH
        in ERROR_CERTIFICATE -> Stage.CSTP
        in ERROR_TUNNEL -> Stage.TUN
        else -> Stage.LIFECYCLE
    }

    /**
     * The sets do not overlap, so a code such as -17 gives timeout; 0, -1 and other unlisted codes
     * fall through to internal.
     */
    private fun errorCategory(errorCode: Int): String = when (errorCode) {
        in ERROR_AUTHENTICATION -> "auth"
        in ERROR_CERTIFICATE -> "certificate"
        in ERROR_NETWORK -> "network"
        in ERROR_TIMEOUT -> "timeout"
        in ERROR_TUNNEL -> "tunnel"
        ERROR_CANCELLED -> "cancelled"
        else -> "internal"
    }

    /**
     * Upper bounds are exclusive: 2999 ms gives 0_3s and 3000 ms gives 3_10s; negative values land
     * in 0_3s.
     */
    private fun durationBucket(elapsedMs: Long): String = when {
        elapsedMs < 3_000 -> "0_3s"
        elapsedMs < 10_000 -> "3_10s"
        elapsedMs < 30_000 -> "10_30s"
        elapsedMs < 120_000 -> "30_120s"
        else -> "120s_plus"
    }

    private companion object {
        const val ERROR_CANCELLED = -23

        private val ERROR_AUTHENTICATION = setOf(-19, -18, -16)
        private val ERROR_CERTIFICATE = -15..-12
        private val ERROR_TUNNEL = setOf(-25, -20)
        private val ERROR_TIMEOUT = setOf(-10, -17)
        private val ERROR_NETWORK = setOf(-8, -9, -11, -21, -22)
    }
}
