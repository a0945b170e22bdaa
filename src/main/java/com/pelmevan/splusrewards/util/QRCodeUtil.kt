/*
 * Turns camera frames into trimmed bitmaps and decodes barcode text from bitmaps with ZXing.
 * CameraAnalyzer takes each CameraX frame, repacks its three YUV planes as NV21, round-trips it
 * through JPEG into a Bitmap, and passes it to crop. crop rotates it 90 degrees and removes left
 * and top borders scaled from dp to image pixels. The analyzer then hands the result to the
 * listener. readQRCode is separate: it converts a bitmap's pixels to luminance, binarizes them and
 * returns the decoded text or throws NotFoundException.
 */
package com.pelmevan.splusrewards.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.TypedValue
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object QRCodeUtil {
    /** The vertical border in dp. */
    private const val VERTICAL_BORDER_DP = 140F

    /** The horizontal border in dp. */
    private const val HORIZONTAL_BORDER_DP = 40F

    /** Reads the content from the qr code in the [bitmap].*/
    @Throws(NotFoundException::class)
    fun readQRCode(bitmap: Bitmap): String {
        // getPixels writes ARGB ints row by row with a stride of the bitmap width, so the array
        // must hold width times height entries.
        val intArray = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(intArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, intArray)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        // MultiFormatReader tries every format it supports, not only QR codes, and decode throws
        // NotFoundException when nothing is found.
        return MultiFormatReader().decode(binaryBitmap).text
    }

    class CameraAnalyzer(
        private val resource: Resources,
        private val listener: (Bitmap) -> Unit
    ) : ImageAnalysis.Analyzer {

        private fun ImageProxy.toCroppedBitmap(): Bitmap? {
            // For CameraX YUV_420_888 frames, planes 0, 1 and 2 hold Y, U and V.
            val yBuffer = planes[0].buffer
            val uBuffer = planes[1].buffer
            val vBuffer = planes[2].buffer
            val ySize = yBuffer.remaining()
            val uSize = uBuffer.remaining()
            val vSize = vBuffer.remaining()
            val nv21 = ByteArray(ySize + uSize + vSize)
            yBuffer.get(nv21, 0, ySize)
            // NV21 stores V before U after the luma block, so the V bytes are copied right after Y
            // and the U bytes go last.
            vBuffer.get(nv21, ySize, vSize)
            uBuffer.get(nv21, ySize + vSize, uSize)
            val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            // Compressing at JPEG quality 75 and decoding back is how the frame becomes a Bitmap;
            // a failed decode yields null, and the crop is then skipped.
            yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 75, out)
            val imageBytes = out.toByteArray()
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                ?.crop(resource, VERTICAL_BORDER_DP, HORIZONTAL_BORDER_DP)
        }

        override fun analyze(image: ImageProxy) {
            image.toCroppedBitmap()?.let(listener)
            // Closing releases the frame; CameraX does not deliver further frames to this analyzer
            // until it is closed.
            image.close()
        }
    }

    // Extensions

    /**
     * Rotates the bitmap by 90 degrees and crops the given borders from its left and top.
     *
     * @param verticalBorderDp The top border in dp.
     * @param horizontalBorderDp The left border in dp.
     */
    fun Bitmap.crop(
        resource: Resources,
        verticalBorderDp: Float,
        horizontalBorderDp: Float
    ): Bitmap {
        val matrix = Matrix().apply {
            postRotate(90f)
        }
        // A 90 degree rotation swaps the dimensions, so rotated.width equals the original height.
        val rotated = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        val verticalBorderPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            verticalBorderDp,
            resource.displayMetrics
        )
        val horizontalBorderPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            horizontalBorderDp,
            resource.displayMetrics
        )
        val screenHeight = resource.displayMetrics.heightPixels
        val screenWidth = resource.displayMetrics.widthPixels
        // Converts the border to the bitmap's scale. For example, 40dp at density 2.75 is 110px;
        // with a rotated width of 480 and a 1080px-wide screen, 110 * 480 / 1080 = 48.9, which
        // rounds to 49.
        val x = horizontalBorderPx.times(rotated.width).div(screenWidth).roundToInt()
        val y = verticalBorderPx.times(rotated.height).div(screenHeight).roundToInt()
        // Only the left and top borders are removed; the right and bottom edges stay, so the size
        // is the rotated size minus x and y.
        return Bitmap.createBitmap(rotated, x, y, rotated.width - x, rotated.height - y)
    }
}
