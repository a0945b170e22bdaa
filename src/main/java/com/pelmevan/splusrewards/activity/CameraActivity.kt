package com.pelmevan.splusrewards.activity

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelmevan.splusrewards.R
import com.pelmevan.splusrewards.databinding.ActivityCameraBinding
import com.pelmevan.splusrewards.util.QRCodeUtil
import com.pelmevan.splusrewards.util.logWrapper
import com.pelmevan.splusrewards.util.URIPathHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

class CameraActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before startCamera runs, so the camera listener can read
     * `binding.camera` without hitting an uninitialized lateinit.
     */
    lateinit var binding: ActivityCameraBinding
    /**
     * Mirrors the flash mode last chosen with the torch button in simple mode. It starts at AUTO
     * to match the initial flashauto drawable set in onCreate.
     */
    private var flashState: Int = ImageCapture.FLASH_MODE_AUTO
    /**
     * Stays null until the startCamera listener builds and binds it. The torch handler uses `?.`,
     * so a tap before binding only changes `flashState` and the icon.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * The one thread on which every analyzer callback runs, which keeps frame analysis in order.
     * onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Written by the analyzer callback on the executor thread and read on the main thread in
     * takePhoto, so it is volatile. It stays null until the first frame has been analyzed.
     */
    @Volatile
    private var targetImage: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Request camera permissions
        if (!allPermissionsGranted()) {
            // Request code 1 is the value onRequestPermissionsResult checks before reacting.
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, 1)
        }
        // Runs whether or not the permission is held yet. After a grant,
        // onRequestPermissionsResult calls it again, and its `unbindAll` makes the second binding
        // replace the first.
        startCamera()

        // Defaults to false, so an intent without this extra gets the full layout with title, info
        // and close controls.
        val isSimple = intent.getBooleanExtra("simple", false)

        if (isSimple) {
            // hidden default
            binding.topPart.visibility = View.GONE
            binding.btnTorch.visibility = View.VISIBLE
            binding.borderBottom.visibility = View.GONE
            binding.borderLeft.visibility = View.GONE
            binding.borderRight.visibility = View.GONE
            binding.layoutActive.visibility = View.GONE
            binding.btnTorch.background = ContextCompat.getDrawable(this,
                R.drawable.src_helpers_images_flashauto
            )

            // Set up the listeners for take photo and torch buttons
            binding.btnCamera.setOnClickListener {
                takePhoto()
            }

            binding.btnTorch.setOnClickListener {
                // Cycles AUTO → ON → OFF → AUTO. Each step updates the stored state, the bound
                // ImageCapture (if any) and the button drawable together.
                when (flashState) {
                    ImageCapture.FLASH_MODE_AUTO -> {
                        flashState = ImageCapture.FLASH_MODE_ON
                        imageCapture?.flashMode = ImageCapture.FLASH_MODE_ON
                        binding.btnTorch.background = ContextCompat.getDrawable(this,
                            R.drawable.src_helpers_images_flashon
                        )
                    }
                    ImageCapture.FLASH_MODE_ON -> {
                        flashState = ImageCapture.FLASH_MODE_OFF
                        imageCapture?.flashMode = ImageCapture.FLASH_MODE_OFF
                        binding.btnTorch.background = ContextCompat.getDrawable(this,
                            R.drawable.src_helpers_images_flashoff
                        )
                    }
                    ImageCapture.FLASH_MODE_OFF -> {
                        flashState = ImageCapture.FLASH_MODE_AUTO
                        imageCapture?.flashMode = ImageCapture.FLASH_MODE_AUTO
                        binding.btnTorch.background = ContextCompat.getDrawable(this,
                            R.drawable.src_helpers_images_flashauto
                        )
                    }
                }
            }


        } else {
            // Full mode hides the torch button, so flash stays at its AUTO default here.
            binding.topPart.visibility = View.VISIBLE
            binding.btnTorch.visibility = View.GONE
            binding.borderBottom.visibility = View.VISIBLE
            binding.borderLeft.visibility = View.VISIBLE
            binding.borderRight.visibility = View.VISIBLE
            binding.layoutActive.visibility = View.VISIBLE

            // Read parameters from Intent
            binding.tvTitle.text = intent.getStringExtra("title")
            // A missing "title" or "subtitle" extra gives null, which the TextView shows as empty
            // text.
            binding.tvSubTitle.text = intent.getStringExtra("subtitle")

            // Set up the listeners for take photo and info buttons
            binding.btnCamera.setOnClickListener {
                takePhoto()
            }

            // Returns to the caller with RESULT_CANCELED and no result intent.
            binding.btnClose.setOnClickListener {
                // return to main activity, with no data
                setResult(RESULT_CANCELED)
                finish()
            }

            binding.btnInfo.setOnClickListener {
                // The dialog cannot be cancelled, so it closes only through its positive button,
                // which just dismisses it.
                AlertDialog.Builder(this)
                    .setMessage(intent.getStringExtra("info"))
                    .setPositiveButton(
                        intent.getStringExtra("ok"),
                        object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                            }
                        })
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again here because onResume runs on every return to the foreground. In full mode
        // the alert is shown each time unless "show alert" is set to false; it defaults to true.
        val isSimple = intent.getBooleanExtra("simple", false)
        val showAlert = intent.getBooleanExtra("show alert", true)
        if (!isSimple && showAlert) {
            val alert = intent.getStringExtra("alert")
            val ok = intent.getStringExtra("ok")
            AlertDialog.Builder(this)
                .setMessage(alert)
                .setPositiveButton(
                    ok,
                    object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog?.dismiss()
                        }
                    })
                .setCancelable(false)
                .create()
                .show()
        }
    }

    /**
     * Returns false at the first permission in REQUIRED_PERMISSIONS that is not granted. With only
     * CAMERA listed, this amounts to a single check.
     */
    private fun allPermissionsGranted() : Boolean {
        REQUIRED_PERMISSIONS.forEach {
            if (ContextCompat.checkSelfPermission(baseContext, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * A tap before the analyzer has delivered any frame does nothing. The activity stays open and
     * no result is set.
     */
    private fun takePhoto() {
        // only take photo when we have frame processed
        if (targetImage != null) {
            val formattedDate =
                SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis())
            // The formatted timestamp is the temp-file prefix, so the name is that prefix, random
            // digits, then ".jpeg", in the default temp directory.
            val imageFile = File.createTempFile(formattedDate, ".jpeg")

            // save target image
            val bao = ByteArrayOutputStream()
            // Quality 100 keeps the highest JPEG quality. The whole image is encoded in memory
            // first, then written to the file in one call.
            targetImage!!.compress(Bitmap.CompressFormat.JPEG, 100, bao)
            imageFile.writeBytes(bao.toByteArray())

            // return to main activity
            val picUrl = imageFile.absolutePath
            val resultIntent = Intent()
            resultIntent.putExtra("images", "file://$picUrl")
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * The result is set before finish() and super, so the caller sees RESULT_CANCELED and no
     * image.
     */
    override fun onBackPressed() {
        logWrapper.d(TAG, "back btn pressed")
        setResult(RESULT_CANCELED)
        finish()
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // This checks the current permission state rather than `grantResults`, so it answers
        // correctly however the prompt was resolved.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // permission granted
                startCamera()
            } else {
                logWrapper.e(TAG, "permission not granted")
                // Missing strings fall back to empty text. The only button dismisses the dialog
                // and finishes with RESULT_CANCELED, so the user cannot stay on a camera screen
                // without permission.
                AlertDialog.Builder(this)
                    .setMessage(intent.getStringExtra("permission not granted") ?: "")
                    .setCancelable(false)
                    .setPositiveButton(
                        intent.getStringExtra("ok") ?: "",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                                setResult(RESULT_CANCELED)
                                finish()
                            }
                        })
                    .show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor once the provider future has completed, so
        // `get()` returns without blocking. It must run on the main thread because it touches the
        // view and binds to this lifecycle.
        cameraProviderFuture.addListener(Runnable {
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // Preview
            val preview = Preview.Builder()
                .build()
            preview.setSurfaceProvider(binding.camera.surfaceProvider)

            // Select back camera as a default
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Unbinding and binding share one try block, so a failure in either is only logged and
            // the preview stays blank.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                imageCapture = ImageCapture.Builder().build()
                val imageAnalyzer = ImageAnalysis.Builder()
                    .build()
                // Each analyzed frame overwrites `targetImage`, so takePhoto always sees the most
                // recent bitmap rather than a queue of them.
                imageAnalyzer.setAnalyzer(executor, QRCodeUtil.CameraAnalyzer(resources) { bitmap ->
                    targetImage = bitmap
                })

                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture, imageAnalyzer)

            } catch(exc: Exception) {
                logWrapper.e(TAG, "bind camera failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Shuts the executor down so no further analyzer tasks are accepted once the activity is
     * destroyed.
     */
    override fun onDestroy() {
        // Stops the analysis thread once the activity is gone.
        executor.shutdown()
        super.onDestroy()
    }

    companion object {

        const val TAG = "CameraAct"
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        /**
         * Copies the JPEG at `path` into the gallery under the name derived from its file name.
         * Below API 29 it writes straight into the public DCIM directory; from 29 on it inserts a
         * MediaStore row. It returns the resulting path, or null on a handled IOException.
         */
        fun saveImageToGallery(path: String, ctx: Context): String? {
            val dateTaken = path.split("/").last().split(".").first()

            return if (Build.VERSION.SDK_INT < 29) {
                val directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM
                ).toString()

                // `readBytes` loads the whole file into memory. A write IOException makes the
                // function return null, after `use` has closed both streams. An exception while
                // opening either stream is not caught here and reaches the caller.
                FileInputStream(File(path)).use { inputStream ->
                    FileOutputStream(File(directory, dateTaken)).use { fileOutputStream ->
                        try {
                            fileOutputStream.write(inputStream.readBytes())
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return null
                        }
                    }
                }

                // This direct-storage file takes `dateTaken` as its whole name, with no extension
                // added.
                File(directory, dateTaken).absolutePath
            } else {
                // The MediaStore row gets the same derived name as DISPLAY_NAME, is marked
                // image/jpeg, and is placed under DCIM.
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, dateTaken)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                    }
                }

                // Copy the file to MediaStore
                var newUri: Uri? = null
                val resolver = ctx.contentResolver

                // Any IOException from insert, stream opening or path lookup lands in the catch.
                // There, the row already created is deleted, so no empty gallery entry is left
                // behind.
                try {
                    newUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("Failed to create new MediaStore record")

                    // write output
                    FileInputStream(File(path)).use { inputStream ->
                        resolver.openOutputStream(newUri)?.use { outputStream ->
                            outputStream.write(inputStream.readBytes())
                        } ?: throw IOException("Failed to open output stream")
                    }

                    // The path resolved from the new URI is the function's result. A null lookup
                    // is turned into an IOException, so the row is removed and null is returned.
                    URIPathHelper.getPath(ctx, newUri) ?: throw IOException("get empty file path from uri")
                } catch (e: IOException) {
                    e.printStackTrace()
                    newUri?.let {
                        resolver.delete(it, null, null)
                    }
                    null
                }
            }
        }

        /**
         * Writes `bitmap` as a JPEG named exactly `name` into DCIM, using the same two storage
         * routes as the path overload. It returns the saved path, or null when an IOException is
         * caught.
         */
        fun saveImageToGallery(name: String, bitmap: Bitmap, ctx: Context): String? {
            return if (Build.VERSION.SDK_INT < 29) {
                val directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM
                ).toString()
                val file = File(directory, name)

                try {
                    FileOutputStream(file).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    }
                    // The path is produced only after `use` has closed the stream, so the file is
                    // complete when returned.
                    file.absolutePath
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                    }
                }

                // Save the bitmap to MediaStore
                var newUri: Uri? = null
                val resolver = ctx.contentResolver

                try {
                    newUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("Failed to create new MediaStore record")

                    // A false result from compress is turned into an IOException. That sends it
                    // through the same cleanup as a failed insert or a null output stream.
                    resolver.openOutputStream(newUri)?.use { outputStream ->
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                            throw IOException("Failed to save bitmap")
                        }
                    } ?: throw IOException("Failed to open output stream")

                    URIPathHelper.getPath(ctx, newUri) ?: throw IOException("get empty file path from uri")
                } catch (e: IOException) {
                    // Removes the half-created MediaStore record. Unlike the path overload, this
                    // branch does not print the exception before returning null.
                    newUri?.let {
                        resolver.delete(it, null, null)
                    }
                    null
                }
            }
        }
    }
}
