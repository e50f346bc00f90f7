package com.lordetia.app.data

/**
 * Complete data needed to connect to the VPN server. Partial profiles are
 * rejected by [from].
 */
data class ConnectionProfile(
    val server: String,
    val username: String,
    val password: String,
) {
    companion object {
        fun from(
            server: String?,
            username: String?,
            password: String?,
        ): ConnectionProfile? {
            val normalisedServer = server.orEmpty().trim()
            val normalisedUsername = username.orEmpty().trim()
            // Server and username are trimmed before the check, but the password is kept verbatim,
            // so spaces around it stay part of it.
            if (normalisedServer.isBlank() || normalisedUsername.isBlank() || password.isNullOrBlank()) {
                return null
            }
            return ConnectionProfile(normalisedServer, normalisedUsername, password)
        }
    }
}
