/*
 * Hosts the Flutter UI and wires two native bridges to its engine: VpnBridge and
 * DeviceIntegrityBridge are created and registered when the engine is configured, then torn down
 * in onDestroy. Activity results go to VpnBridge first and reach the superclass only when the
 * bridge does not claim the request code.
 */
package com.lordetia.app.ui

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var deviceIntegrityBridge: DeviceIntegrityBridge? = null
    private var vpnBridge: VpnBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        vpnBridge = VpnBridge(this, flutterEngine).also(VpnBridge::register)
        deviceIntegrityBridge =
            DeviceIntegrityBridge(this, flutterEngine).also(DeviceIntegrityBridge::register)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (vpnBridge?.onActivityResult(requestCode, resultCode) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        deviceIntegrityBridge?.unregister()
        vpnBridge?.dispose()
        super.onDestroy()
    }
}
