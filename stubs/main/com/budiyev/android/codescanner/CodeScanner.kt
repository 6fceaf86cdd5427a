// Stand-in for com.budiyev.android.codescanner (not served here). The camera is a device: frames
// are handed to the CodeScannerView, and while the preview runs each is decoded with ZXing.
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

enum class AutoFocusMode { SAFE, CONTINUOUS }

enum class ScanMode { SINGLE, CONTINUOUS, PREVIEW }

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(error: Throwable)
}

/** Where the camera's frames arrive. */
class CodeScannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    internal var scanner: CodeScanner? = null

    /** One camera frame of ARGB pixels, row by row. */
    fun onFrame(width: Int, height: Int, pixels: IntArray) {
        scanner?.decode(width, height, pixels)
    }
}

class CodeScanner(context: Context, view: CodeScannerView) {
    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var scanMode: ScanMode = ScanMode.SINGLE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null
    private var previewActive = false

    init {
        view.scanner = this
    }

    /**
     * Here this only sets a flag, unlike the library, which opens the camera. Camera, focus and
     * flash settings have no effect, and errorCallback is never called.
     */
    fun startPreview() {
        previewActive = true
    }

    fun releaseResources() {
        previewActive = false
    }

    internal fun decode(width: Int, height: Int, pixels: IntArray) {
        if (!previewActive) return
        val result = try {
            val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
            MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.POSSIBLE_FORMATS to formats))
        } catch (e: ReaderException) {
            return
        }
        if (scanMode == ScanMode.PREVIEW) return
        if (scanMode == ScanMode.SINGLE) previewActive = false
        decodeCallback?.onDecoded(result)
    }

    companion object {
        const val CAMERA_BACK = -1
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
