/*
 * Forwards connect, disconnect and traffic-stats requests to native functions in a library loaded
 * once, when the object is first used. Results come back through the Callbacks object passed to
 * connect. When loading has failed, connect reports ERROR_NATIVE_LIBRARY through onNativeError,
 * and the other two calls return false without touching native code.
 */
package com.lordetia.app.nativebridge

import com.lordetia.app.data.ConnectionProfile
import java.io.IOException

/**
 * Thin Kotlin wrapper over the native VPN bridge.
 */
object NativeVpnClient {
    /**
     * runCatching turns a load failure such as UnsatisfiedLinkError into false instead of failing
     * object initialization.
     */
    private val libraryLoaded = runCatching {
        System.loadLibrary("anyconnect_android")
    }.isSuccess

    interface Callbacks {
        @Throws(IOException::class)
        fun establishTunnel(
            address: String,
            netmask: String,
            dnsServers: Array<String>,
            routes: Array<String>,
            mtu: Int,
        ): Int
        fun finishTunnelConfiguration(commit: Boolean): Boolean
        fun protectSocket(socketFd: Int): Boolean
        fun onNativeSessionStarted()
        fun onNativeTraffic(rxBytes: Long, txBytes: Long)
        fun onNativeStopped()
        fun onNativeEvent(level: Int, message: String)
        fun onNativeError(code: Int, message: String)
    }

    fun connect(
        profile: ConnectionProfile,
        supplementalTrustBundle: String,
        callbacks: Callbacks,
    ) {
        if (!libraryLoaded) {
            callbacks.onNativeError(ERROR_NATIVE_LIBRARY, "Android native bridge could not be loaded")
            return
        }
        // Only the three profile strings cross into native code, not the profile object itself.
        nativeConnect(
            profile.server,
            profile.username,
            profile.password,
            supplementalTrustBundle,
            callbacks,
        )
    }

    /**
     * The short-circuit && keeps the native function from being called when the library is absent.
     */
    fun disconnect(): Boolean = libraryLoaded && nativeDisconnect()

    fun requestTrafficStats(): Boolean = libraryLoaded && nativeRequestTrafficStats()

    private external fun nativeConnect(
        server: String,
        username: String,
        password: String,
        supplementalTrustBundle: String,
        callbacks: Callbacks,
    )

    private external fun nativeDisconnect(): Boolean
    private external fun nativeRequestTrafficStats(): Boolean

    const val ERROR_NATIVE_LIBRARY = -1000
}
