/*
 * Phases of a connection attempt; traffic updates are accepted only while CONNECTED.
 */
package com.lordetia.app.vpn

enum class ConnectionPhase {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    FAILED,
}
