/*
 * Holds the tunnel's IPv4 address and prefix length, its routes, DNS servers and MTU.
 */
package com.lordetia.app.vpn

data class TunnelConfiguration(
    val ipv4Address: String,
    val ipv4PrefixLength: Int,
    val routes: List<Route>,
    val dnsServers: List<String>,
    val mtu: Int,
) {
    data class Route(
        val address: String,
        val prefixLength: Int,
    )
}
