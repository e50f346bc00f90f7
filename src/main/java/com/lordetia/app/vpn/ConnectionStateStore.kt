package com.lordetia.app.vpn

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the current connection state. Every update increments the sequence
 * number, and updates tagged with a request other than the current one are
 * ignored so that late results cannot overwrite a newer state.
 */
object ConnectionStateStore {
    /**
     * Listeners always run later on the main thread, never while the lock is held.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val nextRequestId = AtomicLong(1L)
    /**
     * Copy-on-write lets listeners subscribe or unsubscribe while a notification iterates.
     */
    private val listeners = CopyOnWriteArraySet<(ConnectionUiState) -> Unit>()

    @Volatile
    private var state = ConnectionUiState(
        requestId = 0L,
        sequence = 0L,
        phase = ConnectionPhase.IDLE,
        message = "Disconnected",
    )

    fun current(): ConnectionUiState = state

    fun begin(): ConnectionUiState {
        // Ids start at 1, so the initial state's id 0 matches no begin() call.
        val requestId = nextRequestId.getAndIncrement()
        // A new request always replaces the current state; later updates for
        // earlier requests are then rejected by their request id.
        return replace(
            requestId = requestId,
            phase = ConnectionPhase.CONNECTING,
            message = "Connecting",
            acceptAnyRequest = true,
        )!!
    }

    fun publish(requestId: Long, phase: ConnectionPhase, message: String): ConnectionUiState? {
        return replace(requestId, phase, message, acceptAnyRequest = false)
    }

    fun publishTraffic(requestId: Long, traffic: VpnTraffic): ConnectionUiState? {
        val updated: ConnectionUiState
        synchronized(this) {
            val current = state
            // Traffic from a stale request, or arriving before CONNECTED, is dropped with null.
            if (current.requestId != requestId || current.phase != ConnectionPhase.CONNECTED) {
                return null
            }
            updated = current.copy(
                sequence = current.sequence + 1L,
                traffic = traffic,
            )
            state = updated
            // Posting under the lock keeps traffic notifications in the order their states were
            // written.
            mainHandler.post { listeners.forEach { it(updated) } }
        }
        return updated
    }

    fun subscribe(listener: (ConnectionUiState) -> Unit) {
        listeners.add(listener)
    }

    fun unsubscribe(listener: (ConnectionUiState) -> Unit) {
        listeners.remove(listener)
    }

    private fun replace(
        requestId: Long,
        phase: ConnectionPhase,
        message: String,
        acceptAnyRequest: Boolean,
    ): ConnectionUiState? {
        val updated: ConnectionUiState
        synchronized(this) {
            // Only begin() bypasses this check; a stale request id yields null and no
            // notification.
            if (!acceptAnyRequest && state.requestId != requestId) return null
            // Sequence keeps counting across requests, e.g. 5 then 6 after begin(), never
            // restarting at zero.
            updated = ConnectionUiState(
                requestId = requestId,
                sequence = state.sequence + 1L,
                phase = phase,
                message = message,
                // Traffic counters start from zero with each connection attempt.
                traffic = if (phase == ConnectionPhase.CONNECTING) VpnTraffic() else state.traffic,
            )
            state = updated
            mainHandler.post { listeners.forEach { it(updated) } }
        }
        return updated
    }
}
