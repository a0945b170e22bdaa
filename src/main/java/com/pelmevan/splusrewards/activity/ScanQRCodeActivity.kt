/*
 * Shows a back-camera preview and analyzes frames until a QR code is decoded, then returns its
 * text as the "qrcode" extra with RESULT_OK and finishes. onCreate inflates the layout, asks for
 * any missing permissions with request code 1, starts the camera and wires the back button.
 * onRequestPermissionsResult starts the camera again once every required permission is held. Frame
 * analysis runs on a single-thread executor that onDestroy shuts down. Both the on-screen back
 * button and the system back key return RESULT_CANCELED.
 */
package com.pelmevan.splusrewards.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.NotFoundException
import com.pelmevan.splusrewards.databinding.ActivityScanQrcodeBinding
import com.pelmevan.splusrewards.util.QRCodeUtil
import com.pelmevan.splusrewards.util.logWrapper
import java.util.concurrent.Executors

class ScanQRCodeActivity : AppCompatActivity() {

    companion object {

        const val TAG = "ScanQRCodeAct"

        /**
         * Camera and audio are always requested, and storage write is added only on API 28 (P) or
         * lower, so on API 29 the array holds two entries and on API 28 it holds three.
         */
        private val REQUIRED_PERMISSIONS =
            mutableListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            ).apply {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }.toTypedArray()

    }

    private lateinit var binding : ActivityScanQrcodeBinding
    private var imageCapture: ImageCapture? = null

    /**
     * Analysis tasks run here, one at a time, off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanQrcodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, 1
            )
        }

        // Runs even while the permission request is pending; if that request is then granted,
        // onRequestPermissionsResult calls startCamera again.
        startCamera()
        setup(binding)

    }

    private fun setup(viewBinding: ActivityScanQrcodeBinding) {
        viewBinding.btnBack.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Returns false at the first permission not granted, and true only when every entry is
     * granted.
     */
    private fun allPermissionsGranted(): Boolean {
        for (it in REQUIRED_PERMISSIONS) {
            if (
                ContextCompat.checkSelfPermission(
                    baseContext, it
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    override fun onBackPressed() {
        logWrapper.d(TAG, "back btn pressed")
        setResult(Activity.RESULT_CANCELED)
        finish()
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Code 1 matches the request made in onCreate; the live grant state is rechecked instead
        // of reading grantResults.
        if (requestCode == 1 && allPermissionsGranted()) {
            startCamera()
        } else {
            logWrapper.e(TAG, "permission not granted")
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun startCamera() {
        // The provider arrives as a future, and the listener runs on the main executor once it is
        // ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.let {
            it.addListener(Runnable {
                val processCameraProvider = it.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(binding.camera.surfaceProvider)
                }

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                try {
                    // Clears use cases bound by an earlier startCamera call so that a second call
                    // does not bind them twice.
                    processCameraProvider.unbindAll()
                    imageCapture = ImageCapture.Builder().build()

                    val imageAnalysis = ImageAnalysis.Builder()
                        .build().apply {
                            setAnalyzer(
                                executor, QRCodeUtil.CameraAnalyzer(resources) {
                                    // readQRCode throws NotFoundException for a frame without a
                                    // readable code; catching it only logs, so scanning goes on
                                    // with later frames until one decodes and the activity
                                    // finishes.
                                    try {
                                        val qrCodeMsg = QRCodeUtil.readQRCode(it)
                                        logWrapper.d(TAG, "QR code msg: ${qrCodeMsg}")
                                        val returnIntent =Intent()
                                        returnIntent.putExtra("qrcode",qrCodeMsg)
                                        setResult(Activity.RESULT_OK, returnIntent)
                                        finish()
                                    } catch (e: NotFoundException) {
                                        logWrapper.d(TAG, "QR code not found")
                                    }

                                }
                            )
                        }

                    // Ties the preview, capture and analysis use cases to this activity's
                    // lifecycle; any exception from unbinding, building or binding is logged below
                    // and leaves the screen without a camera.
                    processCameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview,
                        imageCapture,
                        imageAnalysis
                    )

                } catch (e: Exception) {
                    logWrapper.e(TAG, "bind camera failed", e)
                }

            }, ContextCompat.getMainExecutor(this))
        }
    }

    override fun onDestroy() {
        // Stops the executor from accepting new analysis tasks as the activity is destroyed.
        executor.shutdown()
        super.onDestroy()
    }
}
