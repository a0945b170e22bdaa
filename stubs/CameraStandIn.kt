// Stand-in for the camera, which Robolectric has no device for (bindToLifecycle throws inside the
// screens' own try): a shadow of ImageAnalysis.setAnalyzer keeps the analyzer that a screen sets,
// and CameraStandIn.show(picture) hands it a frame of that picture as the camera would, an
// ImageProxy in YUV_420_888 planes (a device's semi-planar layout, V and U interleaved) on the
// screen's executor. Robolectric's YuvImage.compressToJpeg writes nothing, so a shadow encodes the
// NV21 data to JPEG. robolectric.properties registers both shadows.
package com.pelmevan.splusrewards.stubs

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

object CameraStandIn {
    @Volatile private var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    /** Whether a screen has set its analyzer since the last reset. */
    val isOpen get() = analyzer != null

    fun reset() {
        analyzer = null
    }

    /** Hands one frame of [picture] to the analyzer that the screen set. */
    fun show(picture: Bitmap) {
        val (executor, analyzer) = checkNotNull(analyzer) { "no screen has set an analyzer" }
        executor.execute { analyzer.analyze(Frame(picture)) }
    }

    @Implements(ImageAnalysis::class)
    class ShadowImageAnalysis {
        @Implementation
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
            CameraStandIn.analyzer = executor to analyzer
        }
    }

    /** A picture as the camera hands it over: full Y plane, U and V at half resolution. */
    private class Frame(picture: Bitmap) : ImageProxy {
        private val width = picture.width and 1.inv()
        private val height = picture.height and 1.inv()
        private val y = ByteArray(width * height)
        private val vu = ByteArray(width * height / 2)
        private var cropRect = Rect(0, 0, width, height)

        init {
            val pixels = IntArray(width * height)
            picture.getPixels(pixels, 0, width, 0, 0, width, height)
            for (j in 0 until height) for (i in 0 until width) {
                val c = pixels[j * width + i]
                val r = c shr 16 and 0xff
                val g = c shr 8 and 0xff
                val b = c and 0xff
                y[j * width + i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
                if (i % 2 == 0 && j % 2 == 0) {
                    val k = j / 2 * width + i
                    vu[k] = (0.5 * r - 0.4187 * g - 0.0813 * b + 128).toInt().coerceIn(0, 255).toByte()
                    vu[k + 1] = (-0.1687 * r - 0.3313 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                }
            }
        }

        private fun plane(buffer: ByteBuffer, pixelStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = width
            override fun getPixelStride() = pixelStride
            override fun getBuffer() = buffer
        }

        override fun getPlanes() = arrayOf(
            plane(ByteBuffer.wrap(y), 1),
            plane(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), 2),
            plane(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), 2),
        )
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getCropRect() = cropRect
        override fun setCropRect(rect: Rect?) {
            cropRect = rect ?: Rect(0, 0, width, height)
        }
        override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, Matrix(), 0)
        override fun getImage() = null
        override fun close() {}
    }

    @Implements(YuvImage::class)
    class ShadowYuvImageJpeg {
        @RealObject private lateinit var image: YuvImage

        /** Converts the NV21 data inside [rectangle] to RGB and writes it as a JPEG. */
        @Implementation
        fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
            val data = image.yuvData
            val frameSize = image.width * image.height
            val pixels = IntArray(rectangle.width() * rectangle.height())
            for (j in 0 until rectangle.height()) for (i in 0 until rectangle.width()) {
                val x = rectangle.left + i
                val yy = rectangle.top + j
                val lum = data[yy * image.width + x].toInt() and 0xff
                val k = frameSize + yy / 2 * image.width + (x and 1.inv())
                val v = (data[k].toInt() and 0xff) - 128
                val u = (data[k + 1].toInt() and 0xff) - 128
                val r = (lum + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (lum - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
                val b = (lum + 1.772 * u).toInt().coerceIn(0, 255)
                pixels[j * rectangle.width() + i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
            return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
    }
}
