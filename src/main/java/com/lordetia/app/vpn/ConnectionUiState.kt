package com.lordetia.app.vpn

/**
 * State shown to the user. All updates of one connection attempt share the same
 * [requestId] and are ordered by [sequence].
 */
data class ConnectionUiState(
    val requestId: Long,
    val sequence: Long,
    val phase: ConnectionPhase,
    val message: String,
    val traffic: VpnTraffic = VpnTraffic(),
)
