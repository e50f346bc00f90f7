/*
 * Connects a Flutter method channel to the Play Integrity standard API. Dart calls "requestToken"
 * with a request hash and gets back either a token string or an error code. One token provider is
 * prepared lazily and then cached. Any callers that arrive while preparation is running wait in a
 * shared queue, and all of them are answered together when it finishes. register attaches the
 * handler and starts preparation early, while unregister detaches it and drops the cached provider
 * and the queue.
 */
package com.lordetia.app.ui

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.lordetia.app.BuildConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceIntegrityBridge(
    context: Context,
    engine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    /**
     * Only the application context is kept, so a passed Activity is not retained by the bridge.
     */
    private val appContext = context.applicationContext
    private val methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
    private val cloudProjectNumber = BuildConfig.PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER
    private var provider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    /**
     * Makes sure only one prepareIntegrityToken call runs at a time; it is reset on both success
     * and failure.
     */
    private var preparing = false
    private val waiters = mutableListOf<ProviderWaiter>()

    fun register() {
        methodChannel.setMethodCallHandler(this)
        warmUp()
    }

    fun unregister() {
        methodChannel.setMethodCallHandler(null)
        provider = null
        waiters.clear()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestToken" -> requestToken(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * The no-op callbacks mean this only starts preparation, and any configuration error code is
     * discarded.
     */
    fun warmUp() {
        ensureProvider(onReady = {}, onError = {})
    }

    private fun requestToken(call: MethodCall, result: MethodChannel.Result) {
        // The value is trimmed first, so a hash of only spaces counts as empty and is rejected.
        val requestHash = call.argument<String>("request_hash")?.trim()
        if (requestHash.isNullOrEmpty()) {
            result.error(DeviceIntegrityError.INVALID_ARGUMENT, null, null)
            return
        }

        ensureProvider(
            onReady = { tokenProvider ->
                tokenProvider
                    .request(
                        StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                            .setRequestHash(requestHash)
                            .build(),
                    )
                    .addOnSuccessListener { response ->
                        val token = response.token()
                        if (token.isNullOrEmpty()) {
                            result.error(DeviceIntegrityError.REQUEST_FAILED, null, null)
                        } else {
                            result.success(token)
                        }
                    }
                    .addOnFailureListener {
                        // Clearing the cached provider makes the next request prepare a fresh one.
                        provider = null
                        result.error(DeviceIntegrityError.REQUEST_FAILED, null, null)
                    }
            },
            onError = { code -> result.error(code, null, null) },
        )
    }

    private fun ensureProvider(
        onReady: (StandardIntegrityManager.StandardIntegrityTokenProvider) -> Unit,
        onError: (String) -> Unit,
    ) {
        // When a provider is cached, onReady runs synchronously and the method returns without
        // queuing.
        provider?.let(onReady)
        if (provider != null) return

        // A non-null code fails this caller at once, before queuing or preparing, so toLong below
        // runs only after this check returned null.
        DeviceIntegrityError.fromProjectNumber(cloudProjectNumber)?.let { code ->
            onError(code)
            return
        }

        // Callers arriving while preparation is in flight are queued and notified together.
        waiters += ProviderWaiter(onReady, onError)
        if (preparing) return

        preparing = true
        IntegrityManagerFactory.createStandard(appContext)
            .prepareIntegrityToken(
                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(cloudProjectNumber.toLong())
                    .build(),
            )
            .addOnSuccessListener { tokenProvider ->
                provider = tokenProvider
                preparing = false
                // The queue is copied and cleared before any callback runs, so callbacks that call
                // ensureProvider again cannot change the list being iterated.
                val pending = waiters.toList()
                waiters.clear()
                pending.forEach { it.onReady(tokenProvider) }
            }
            .addOnFailureListener {
                preparing = false
                val pending = waiters.toList()
                waiters.clear()
                // Every queued caller gets UNAVAILABLE, and since provider stays null, the next
                // call retries preparation.
                pending.forEach { it.onError(DeviceIntegrityError.UNAVAILABLE) }
            }
    }

    /**
     * Holds one caller's pair of callbacks until preparation completes.
     */
    private data class ProviderWaiter(
        val onReady: (StandardIntegrityManager.StandardIntegrityTokenProvider) -> Unit,
        val onError: (String) -> Unit,
    )

    private companion object {
        const val METHOD_CHANNEL = "quavelia/device_integrity"
    }
}
