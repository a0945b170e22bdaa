/*
 * Carries out native-module requests on the UI side. Modules emit into the companion's shared
 * flows, and onCreate launches one lifecycleScope collector per flow. Camera and scan requests
 * keep their JavaScript callback in screenCallbacks under a request code and start a screen for
 * result; onActivityResult takes that callback out and answers it. Permission requests are
 * checked, then answered at once or prompted for. Save requests run
 * CameraActivity.saveImageToGallery on the IO dispatcher. Both of these settle a promise.
 */
package com.pelmevan.splusrewards

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Callback
import com.pelmevan.splusrewards.activity.CameraActivity
import com.pelmevan.splusrewards.activity.ScanQRCodeActivity
import com.pelmevan.splusrewards.rn_module.NormalCameraModule
import com.pelmevan.splusrewards.rn_module.NormalCameraModule.IntentExtraTag
import com.pelmevan.splusrewards.rn_module.PermissionRequestModule
import com.pelmevan.splusrewards.rn_module.SaveFileModule
import com.pelmevan.splusrewards.rn_module.ScanQRCodeModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the JavaScript app and carries out the requests that the native modules emit, each
 * collected while this activity lives.
 */
class MainActivity : ReactActivity() {

    /** The callbacks of the open camera and scan screens, by request code; each is invoked once. */
    private val screenCallbacks = mutableMapOf<Int, Callback>()

    override fun getMainComponentName(): String = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // collect never returns, so each of the five flows needs its own launch. lifecycleScope
        // cancels them all when the activity is destroyed.
        lifecycleScope.launch {
            cameraRequestFlow.collect {
                // Full screen: every text plus showAlert, with SimpleFlag false.
                openForResult(
                    CAMERA_REQUEST_CODE, it.cb, Intent(this@MainActivity, CameraActivity::class.java)
                        .putExtra(IntentExtraTag.AlertMsg, it.alertMsg)
                        .putExtra(IntentExtraTag.OkMsg, it.okMsg)
                        .putExtra(IntentExtraTag.Title, it.title)
                        .putExtra(IntentExtraTag.SubTitle, it.subtitle)
                        .putExtra(IntentExtraTag.InfoMsg, it.infoMsg)
                        .putExtra(IntentExtraTag.ShowAlert, it.showAlert)
                        .putExtra(IntentExtraTag.PermissionNotGranted, it.permissionNotGrantedMsg)
                        .putExtra(IntentExtraTag.SimpleFlag, false)
                )
            }
        }
        lifecycleScope.launch {
            simpleCameraRequestFlow.collect {
                // Simple screen: only the OK and permission texts, with SimpleFlag true.
                openForResult(
                    CAMERA_REQUEST_CODE, it.cb, Intent(this@MainActivity, CameraActivity::class.java)
                        .putExtra(IntentExtraTag.OkMsg, it.okMsg)
                        .putExtra(IntentExtraTag.PermissionNotGranted, it.permissionNotGrantedMsg)
                        .putExtra(IntentExtraTag.SimpleFlag, true)
                )
            }
        }
        lifecycleScope.launch {
            scanQrCodeRequestFlow.collect {
                openForResult(SCAN_REQUEST_CODE, it.cb, Intent(this@MainActivity, ScanQRCodeActivity::class.java))
            }
        }
        lifecycleScope.launch {
            permissionRequestFlow.collect { request ->
                val name = request.permissionName
                // The validity check comes first, so checkSelfPermission is only asked about names
                // that PermissionRequestModule accepts.
                when {
                    !PermissionRequestModule.permissionExist(name) ->
                        request.promise.reject("E_PERMISSION", "$name is not a valid permission")
                    // An already granted permission resolves true with no prompt. Otherwise the
                    // first grant result decides, and an empty result array resolves false because
                    // firstOrNull gives null.
                    ContextCompat.checkSelfPermission(this@MainActivity, name) == PackageManager.PERMISSION_GRANTED ->
                        request.promise.resolve(true)
                    else -> requestPermissions(arrayOf(name), PERMISSION_REQUEST_CODE) { _, _, grantResults ->
                        request.promise.resolve(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                        // Returning true tells React Native the listener has done its work, so it
                        // is dropped after this answer.
                        true
                    }
                }
            }
        }
        lifecycleScope.launch {
            saveFileRequestFlow.collect {
                // The save runs on an IO thread; the promise is then settled back on the
                // collector's main thread.
                val saved = withContext(Dispatchers.IO) { CameraActivity.saveImageToGallery(it.path, this@MainActivity) }
                if (saved != null) it.promise.resolve(saved) else it.promise.reject("E_SAVE_FILE", "${it.path} was not saved")
            }
        }
    }

    private fun openForResult(requestCode: Int, cb: Callback, intent: Intent) {
        // The callback is stored before starting, so the result can find it. A second request with
        // the same code replaces the stored callback.
        screenCallbacks[requestCode] = cb
        startActivityForResult(intent, requestCode)
    }

    /** Answers the screen's callback: its result extra on RESULT_OK, nothing when cancelled. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // remove makes each callback answer at most once; a code with nothing stored is ignored.
        val cb = screenCallbacks.remove(requestCode) ?: return
        val extra = if (requestCode == SCAN_REQUEST_CODE) "qrcode" else "images"
        // On RESULT_OK, a missing data intent or extra still invokes with null. Any other result
        // code invokes with no arguments.
        if (resultCode == RESULT_OK) cb.invoke(data?.getStringExtra(extra)) else cb.invoke()
    }

    companion object {
        /**
         * The codes are distinct: the first two key screenCallbacks, and the third only labels the
         * permission prompt.
         */
        private const val CAMERA_REQUEST_CODE = 1001
        private const val SCAN_REQUEST_CODE = 1002
        private const val PERMISSION_REQUEST_CODE = 1003

        /**
         * These shared flows have no replay and no buffer. An emit suspends until each collector
         * takes the value, and the value is dropped if no MainActivity is collecting.
         */
        val cameraRequestFlow = MutableSharedFlow<NormalCameraModule.CameraRequestData>()
        val simpleCameraRequestFlow = MutableSharedFlow<NormalCameraModule.SimpleCameraRequestData>()
        val scanQrCodeRequestFlow = MutableSharedFlow<ScanQRCodeModule.ScanQRCodeRequestData>()
        val permissionRequestFlow = MutableSharedFlow<PermissionRequestModule.PermissionRequestBody>()
        val saveFileRequestFlow = MutableSharedFlow<SaveFileModule.SaveFileData>()
    }
}
