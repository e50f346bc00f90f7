/*
 * Holds the error code strings that DeviceIntegrityBridge sends to Dart, and checks whether a
 * project number string parses as a Long.
 */
package com.lordetia.app.ui

object DeviceIntegrityError {
    const val NOT_CONFIGURED = "not_configured"
    const val UNAVAILABLE = "unavailable"
    const val INVALID_ARGUMENT = "invalid_argument"
    const val REQUEST_FAILED = "request_failed"

    fun fromProjectNumber(value: String): String? {
        return if (value.toLongOrNull() == null) NOT_CONFIGURED else null
    }
}
