/*
 * Passes camera requests from JavaScript to native code. Each method packs its arguments,
 * including the JavaScript callback, into a data class and emits it on a flow held by
 * MainActivity. The emit runs inside runBlocking, so the bridge thread waits until the flow
 * accepts the value. The code that collects those flows decides how each request and its callback
 * are handled, and nothing here calls the callback.
 */
package com.pelmevan.splusrewards.rn_module

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.MainActivity
import com.pelmevan.splusrewards.util.logWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class NormalCameraModule(ctx: ReactApplicationContext): ReactContextBaseJavaModule(ctx) {
    /**
     * Full request payload. cb is a React Native callback, which can be invoked only once, so
     * whichever collector receives this value owns the single reply.
     */
    data class CameraRequestData(
        val cb: Callback,
        val alertMsg: String,
        val okMsg: String,
        val title: String,
        val subtitle: String,
        val showAlert: Boolean,
        val permissionNotGrantedMsg: String,
        val infoMsg: String
    )

    /**
     * Reduced payload carrying only the two messages and the callback, sent on a separate flow.
     */
    data class SimpleCameraRequestData(
        val okMsg: String,
        val permissionNotGrantedMsg: String,
        val cb: Callback
    )

    /**
     * Constant string keys, one per request field plus a simple flag. Any code that reads these
     * values must use the same strings.
     */
    object IntentExtraTag {
        const val AlertMsg = "alert"
        const val OkMsg = "ok"
        const val Title = "title"
        const val SubTitle = "subtitle"
        const val ShowAlert = "show alert"
        const val PermissionNotGranted = "permission not granted"
        const val SimpleFlag = "simple"
        const val InfoMsg = "info"
    }

    /**
     * JavaScript finds the module under this name in NativeModules, so the name must match the
     * caller.
     */
    override fun getName(): String {
        return "NormalCameraModule"
    }

    @ReactMethod
    @Throws(InterruptedException::class)
    fun invokeCamera(
        alertMsg: String,
        okMsg: String,
        title: String,
        subtitle: String,
        infoMsg: String,
        showAlert: Boolean,
        permissionNotGrantedMsg: String,
        cb: Callback
    ){
        logWrapper.d(this.name, "Camera request received")
        // runBlocking on Dispatchers.IO blocks the calling bridge thread until the launched emit
        // returns, so an emit that suspends stalls this call.
        runBlocking(Dispatchers.IO) {
            launch {
                MainActivity.cameraRequestFlow.emit(CameraRequestData(
                    cb,
                    alertMsg,
                    okMsg,
                    title,
                    subtitle,
                    showAlert,
                    permissionNotGrantedMsg,
                    infoMsg
                ))
            }
        }
    }

    @ReactMethod
    @Throws(InterruptedException::class)
    fun invokeSimpleCamera(okMsg: String, permissionNotGrantedMsg: String, cb: Callback) {
        logWrapper.d(this.name, "Simple camera request received")
        runBlocking(Dispatchers.IO) {
            launch {
                MainActivity.simpleCameraRequestFlow.emit(SimpleCameraRequestData(
                    okMsg,
                    permissionNotGrantedMsg,
                    cb
                ))
            }
        }
    }
}
