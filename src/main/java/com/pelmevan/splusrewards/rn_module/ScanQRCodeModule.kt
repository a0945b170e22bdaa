/*
 * Passes a JavaScript callback to MainActivity through scanQrCodeRequestFlow, so the scan result
 * can be returned through that callback later.
 */
package com.pelmevan.splusrewards.rn_module

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.MainActivity
import com.pelmevan.splusrewards.util.getLogWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ScanQRCodeModule(
    ctx: ReactApplicationContext
) : ReactContextBaseJavaModule(ctx) {

    @ReactMethod
    @Throws(InterruptedException::class)
    fun invokeScanQRCode(
        cb: Callback
    ) {
        getLogWrapper().d(name, "Scan QR Code request received")
        // runBlocking holds the calling bridge thread until the launched emit finishes. The call
        // therefore returns only after the request has been handed to the flow.
        runBlocking(Dispatchers.IO) {
            launch {
                MainActivity.scanQrCodeRequestFlow.emit(ScanQRCodeRequestData(cb))
            }
        }
    }

    override fun getName(): String {
        return "ScanQRCodeModule"
    }

    data class ScanQRCodeRequestData(val cb: Callback)
}
