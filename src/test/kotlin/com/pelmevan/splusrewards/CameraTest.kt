/*
 * Exercises the camera, scan and save paths through MainActivity. A module call on a background
 * thread emits a request, and MainActivity starts a screen for result. The test builds that screen
 * from the captured intent, feeds it frames through CameraStandIn, and returns the screen's result
 * with receiveResult so that JsCallback records what MainActivity passes on. Frames carry known QR
 * codes, so a saved shot or a scan is checked by decoding it. Other cases cover the
 * denied-permission dialog, closing and back, the torch cycle, QR decoding, crop sizes and gallery
 * saving.
 */
package com.pelmevan.splusrewards

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.NotFoundException
import com.google.zxing.qrcode.QRCodeWriter
import com.pelmevan.splusrewards.activity.CameraActivity
import com.pelmevan.splusrewards.activity.ScanQRCodeActivity
import com.pelmevan.splusrewards.rn_module.NormalCameraModule
import com.pelmevan.splusrewards.rn_module.SaveFileModule
import com.pelmevan.splusrewards.rn_module.ScanQRCodeModule
import com.pelmevan.splusrewards.stubs.CameraStandIn
import com.pelmevan.splusrewards.util.QRCodeUtil
import com.pelmevan.splusrewards.util.QRCodeUtil.crop
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest : AppHostTest() {
    /**
     * JUnit makes a new instance per test, so each test's callback starts with no calls.
     */
    private val cb = JsCallback()

    /** A white 640x480 camera picture, with a QR code of [text] in its middle when given. */
    private fun picture(text: String? = null) = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
        // The white background leaves nothing to decode when no text is given.
        eraseColor(Color.WHITE)
        // The code is 200 by 200 modules; with a null text the block returns a plain white
        // picture.
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) } ?: return@apply
        // Centred: (640 − 200) / 2 = 220 and (480 − 200) / 2 = 140.
        for (x in 0 until 200) for (y in 0 until 200) if (code[x, y]) setPixel(220 + x, 140 + y, Color.BLACK)
    }

    /** Makes the module call off the main thread; returns the screen MainActivity started, running. */
    private fun <T : Activity> open(screen: Class<T>, call: () -> Unit): Pair<Intent, T> {
        CameraStandIn.reset()
        thread { call() }
        // Waits until MainActivity's collector has run and called startActivityForResult.
        idleUntil { shadowOf(main.get()).peekNextStartedActivityForResult() != null }
        // Unlike peek, this takes the recorded start, and its intent holds the extras MainActivity
        // built.
        val intent = shadowOf(main.get()).nextStartedActivityForResult.intent
        // Building the screen from that intent gives it the same extras it would get on a device.
        return intent to Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Hands the finished screen's result back to MainActivity, as Android does. */
    private fun finish(intent: Intent, screen: Activity) {
        // The screen finishes after its work is done, so its result code and intent are read only
        // then.
        idleUntil { screen.isFinishing }
        // receiveResult finds the request code this intent was started with, so onActivityResult
        // invokes cb.
        shadowOf(main.get()).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun shoot(screen: CameraActivity, intent: Intent): String {
        // A frame is shown only once the camera is open.
        idleUntil { CameraStandIn.isOpen }
        CameraStandIn.show(picture("photo"))
        // The shutter is clicked on every check until the screen finishes, so a click that comes
        // too early is just repeated.
        idleUntil { screen.binding.btnCamera.performClick(); screen.isFinishing }
        finish(intent, screen)
        // Exactly one invocation, carrying exactly one argument: the path.
        val path = cb.calls.single().single() as String
        // Decoding "photo" from the saved file shows it holds the frame that was shown.
        assertEquals("photo", QRCodeUtil.readQRCode(BitmapFactory.decodeFile(path.removePrefix("file://"))))
        return path
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun invokeCameraShowsItsTextsAndReturnsTheShot() {
        // Granted up front so the screen does not stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (intent, screen) = open(CameraActivity::class.java) {
            // In order: alert, OK, title, subtitle, info, showAlert, and the denied-permission
            // text.
            module<NormalCameraModule>().invokeCamera("Hold still", "OK", "Receipt", "Scan it", "Tips", true, "No camera", cb)
        }
        assertEquals("Receipt" to "Scan it", screen.binding.tvTitle.text.toString() to screen.binding.tvSubTitle.text.toString())
        // With showAlert true, the alert dialog is up as soon as the screen opens.
        assertEquals("Hold still", dialogMessage())
        screen.binding.btnInfo.performClick()
        assertEquals("Tips", dialogMessage())
        assertTrue(shoot(screen, intent).startsWith("file://"))
    }

    @Test
    fun invokeSimpleCameraShowsShutterAndTorchWhoseTapsCycle() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (intent, screen) = open(CameraActivity::class.java) {
            module<NormalCameraModule>().invokeSimpleCamera("OK", "No camera", cb)
        }
        assertEquals(View.GONE, screen.binding.topPart.visibility)
        assertEquals(View.VISIBLE, screen.binding.btnTorch.visibility)
        // The backgrounds are compared by one pixel, since different drawable objects can show the
        // same image.
        fun color(drawable: Any?) = (drawable as BitmapDrawable).bitmap.getPixel(1, 1)
        val torch = screen.binding.btnTorch
        // Three taps; the background is sampled after each one.
        val shown = (1..3).map { torch.performClick(); color(torch.background) }
        val expected = listOf(R.drawable.src_helpers_images_flashon, R.drawable.src_helpers_images_flashoff,
            R.drawable.src_helpers_images_flashauto).map { color(ContextCompat.getDrawable(app, it)) }
        assertEquals(expected, shown)
        // All three states differ, so the taps go through the full on, off, auto cycle.
        assertEquals(3, shown.toSet().size)
        shoot(screen, intent)
    }

    @Test
    fun deniedCameraShowsTheMessageAndItsButtonCancels() {
        val (intent, screen) = open(CameraActivity::class.java) {
            module<NormalCameraModule>().invokeSimpleCamera("OK", "No camera", cb)
        }
        // Simulates the user denying the camera permission.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("No camera", dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        finish(intent, screen)
        // Cancelling invokes the callback once with no arguments.
        assertEquals(listOf(emptyList<Any?>()), cb.calls)
    }

    @Test
    fun closeAndBackCancel() {
        // These screens are opened directly, not through MainActivity, so no callback is involved.
        val intent = Intent(app, CameraActivity::class.java)
        val closed = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        closed.binding.btnClose.performClick()
        val backed = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        backed.onBackPressed()
        val scanBacked = Robolectric.buildActivity(ScanQRCodeActivity::class.java).setup().get()
        scanBacked.onBackPressed()
        // Close on the camera screen and back on either screen all finish with RESULT_CANCELED.
        for (screen in listOf(closed, backed, scanBacked)) {
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        }
    }

    @Test
    fun invokeScanQRCodeSkipsEmptyFramesAndReturnsTheText() {
        val (intent, screen) = open(ScanQRCodeActivity::class.java) { module<ScanQRCodeModule>().invokeScanQRCode(cb) }
        idleUntil { CameraStandIn.isOpen }
        // A frame with no code must not end the scan; the next frame carries the code.
        CameraStandIn.show(picture())
        CameraStandIn.show(picture("https://example.org/ticket/42"))
        finish(intent, screen)
        // One invocation, carrying the decoded text.
        assertEquals(listOf(listOf("https://example.org/ticket/42")), cb.calls)
    }

    @Test
    fun scanAsksForEveryPermissionItChecksAndStartsTheCameraOnceGranted() {
        val screen = Robolectric.buildActivity(ScanQRCodeActivity::class.java).setup().get()
        // Whatever the screen asked for on start is granted, so the test does not depend on the
        // exact list.
        val asked = shadowOf(screen).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Reset here, so isOpen can only come from the camera started in answer to the grant.
        CameraStandIn.reset()
        // A zero-filled IntArray means PERMISSION_GRANTED for every permission asked.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        idleUntil { CameraStandIn.isOpen }
    }

    @Test
    fun qrCodeIsReadOrNotFoundAndCropTakesTheLeftAndTopBorders() {
        assertEquals("made", QRCodeUtil.readQRCode(picture("made")))
        // A picture with no code makes ZXing throw NotFoundException instead of returning null.
        assertTrue(runCatching { QRCodeUtil.readQRCode(picture()) }.exceptionOrNull() is NotFoundException)
        // Rotated to 480x640 on Robolectric's 320x470 px screen: 40dp -> 60 px, 140dp -> 191 px
        val cropped = picture().crop(app.resources, 140f, 40f)
        // 480 − 60 = 420 and 640 − 191 = 449: only the left and top border sizes are removed.
        assertEquals(420 to 449, cropped.width to cropped.height)
    }

    @Test
    fun savePhotoResolvesTheGalleryPathOrRejects() {
        val photo = File.createTempFile("2026-01-01-10-00-00-000", ".jpeg").apply {
            // The source file is a JPEG at quality 90 that holds the code "x".
            outputStream().use { picture("x").compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val saved = JsPromise().also { module<SaveFileModule>().savePhoto("file://${photo.path}", it) }
        val missing = JsPromise().also { module<SaveFileModule>().savePhoto("file:///no/such/photo.jpeg", it) }
        // Both promises are settled away from the main thread, so the test waits for both.
        idleUntil { saved.settled && missing.settled }
        // The gallery file matches the source byte for byte.
        assertArrayEquals(photo.readBytes(), File(saved.value as String).readBytes())
        // E_SAVE_FILE is the code MainActivity uses when saveImageToGallery returns null.
        assertEquals("E_SAVE_FILE", missing.code)

        // The Bitmap overload also returns a path, and a width of 640 shows the picture kept its
        // full size.
        val bitmapPath = CameraActivity.saveImageToGallery("shot", picture("y"), app)!!
        assertEquals(640, BitmapFactory.decodeFile(bitmapPath).width)
    }
}
