/*
 * Holds byte totals and per-second rates, all zero when a connection attempt begins.
 */
package com.lordetia.app.vpn

data class VpnTraffic(
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val uploadBytesPerSecond: Long = 0L,
    val downloadBytesPerSecond: Long = 0L,
)
