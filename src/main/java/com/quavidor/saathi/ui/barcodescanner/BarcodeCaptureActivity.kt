@file:Suppress("DEPRECATION") // android.hardware.Camera

package com.quavidor.saathi.ui.barcodescanner

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

import java.io.IOException
import java.util.EnumMap

/**
 * Full-screen camera preview that scans QR and bar codes. HomeActivity starts it for a "scan:"
 * link with the extras AutoFocus and UseFlash and request code 9001.
 *
 * The first code found in a preview frame ends the activity with CommonStatusCodes.SUCCESS and a
 * Barcode (its displayValue is the decoded text) under the extra "Barcode". Without a camera it
 * ends with RESULT_CANCELED and no data. Note that both results have the value 0, so the caller
 * tells them apart by whether data is present.
 */
class BarcodeCaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var mCamera: Camera? = null
    private lateinit var mSurfaceView: SurfaceView
    private var mSurfaceReady = false
    private var mAutoFocus = false
    private var mUseFlash = false

    // Size of the NV21 frames, read from the camera parameters once they are set
    private var mPreviewWidth = 0
    private var mPreviewHeight = 0

    // Set once a result is sent so later frames are ignored
    private var mResultSent = false

    private val mReader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAutoFocus = intent.getBooleanExtra(EXTRA_AUTO_FOCUS, false)
        mUseFlash = intent.getBooleanExtra(EXTRA_USE_FLASH, false)

        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = SUPPORTED_FORMATS
        mReader.setHints(hints)

        // The preview is the whole screen, so no layout resource is needed
        mSurfaceView = SurfaceView(this)
        mSurfaceView.holder.addCallback(this)
        setContentView(mSurfaceView)
    }

    override fun onResume() {
        super.onResume()
        if (!mResultSent) {
            startCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    override fun onDestroy() {
        releaseCamera()
        super.onDestroy()
    }

    /**
     * Opens the back camera (or the first one there is), applies the extras and installs the
     * preview callback. The preview itself starts once the surface exists. When no camera can be
     * opened the activity finishes with RESULT_CANCELED.
     */
    private fun startCamera() {
        if (mCamera != null) {
            return
        }
        val camera = openCamera()
        if (camera == null) {
            Log.w(TAG, "No camera available")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        mCamera = camera

        try {
            val parameters = camera.parameters
            if (mAutoFocus) {
                val focusModes = parameters.supportedFocusModes
                if (focusModes != null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    }
                }
            }
            if (mUseFlash) {
                val flashModes = parameters.supportedFlashModes
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                }
            }
            camera.parameters = parameters
        } catch (e: RuntimeException) {
            // Some devices reject a combination of parameters; the defaults still scan
            Log.w(TAG, "Unable to set camera parameters", e)
        }

        readPreviewSize(camera)
        camera.setPreviewCallback(this)

        if (mSurfaceReady) {
            startPreview(mSurfaceView.holder)
        }
    }

    private fun openCamera(): Camera? {
        return try {
            // Camera.open() returns null on a device without a back-facing camera
            Camera.open() ?: if (Camera.getNumberOfCameras() > 0) Camera.open(0) else null
        } catch (e: RuntimeException) {
            // Camera in use, disabled by policy, or permission not granted
            Log.w(TAG, "Unable to open camera", e)
            null
        }
    }

    private fun readPreviewSize(camera: Camera) {
        try {
            val size = camera.parameters.previewSize
            if (size != null) {
                mPreviewWidth = size.width
                mPreviewHeight = size.height
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to read preview size", e)
        }
    }

    private fun startPreview(holder: SurfaceHolder) {
        val camera = mCamera ?: return
        try {
            camera.setDisplayOrientation(displayOrientation())
            camera.setPreviewDisplay(holder)
            camera.setPreviewCallback(this)
            camera.startPreview()
            if (camera.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO) {
                // Auto mode focuses only when asked; continuous mode needs no call
                camera.autoFocus { _, _ -> }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Unable to start camera preview", e)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Unable to start camera preview", e)
        }
    }

    /**
     * Rotation for the preview so that it is upright in the current display orientation.
     */
    private fun displayOrientation(): Int {
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        var cameraOrientation = 90
        var frontFacing = false
        try {
            if (Camera.getNumberOfCameras() > 0) {
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(0, info)
                cameraOrientation = info.orientation
                frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            }
        } catch (e: RuntimeException) {
            // Keep the usual back-camera mounting of 90 degrees
        }
        return if (frontFacing) {
            (360 - (cameraOrientation + degrees) % 360) % 360
        } else {
            (cameraOrientation - degrees + 360) % 360
        }
    }

    private fun releaseCamera() {
        val camera = mCamera ?: return
        mCamera = null
        try {
            camera.setPreviewCallback(null)
            camera.stopPreview()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to stop camera preview", e)
        }
        camera.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mSurfaceReady = true
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val camera = mCamera ?: return
        try {
            camera.stopPreview()
        } catch (e: RuntimeException) {
            // Preview was not running
        }
        startPreview(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mSurfaceReady = false
        try {
            mCamera?.stopPreview()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to stop camera preview", e)
        }
    }

    /**
     * Each preview frame (NV21) is decoded on the thread that delivers it; the first code found
     * is returned to the caller.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data == null || mResultSent || isFinishing) {
            return
        }
        var width = mPreviewWidth
        var height = mPreviewHeight
        if (width <= 0 || height <= 0 || data.size < width * height) {
            // The frame does not match the size read at start-up; ask the camera again
            try {
                val size = camera?.parameters?.previewSize ?: return
                width = size.width
                height = size.height
            } catch (e: RuntimeException) {
                return
            }
        }

        val text = decode(data, width, height) ?: return
        onBarcodeFound(text)
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 frame of the given size. A 1D code lying across
     * a portrait screen runs down the landscape frame, so the frame is tried once more turned by
     * 90 degrees. Returns the text of the first code found, or null.
     */
    fun decode(data: ByteArray, width: Int, height: Int): String? {
        if (width <= 0 || height <= 0 || data.size < width * height) {
            return null
        }
        return decodeLuminance(data, width, height)
            ?: decodeLuminance(rotateLuminance(data, width, height), height, width)
    }

    private fun decodeLuminance(luminance: ByteArray, width: Int, height: Int): String? {
        return try {
            val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
            mReader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No code in this frame
            null
        } catch (e: IllegalArgumentException) {
            null
        } finally {
            mReader.reset()
        }
    }

    /**
     * The Y plane turned 90 degrees clockwise: a width x height plane becomes height x width.
     */
    private fun rotateLuminance(data: ByteArray, width: Int, height: Int): ByteArray {
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                rotated[x * height + height - 1 - y] = data[y * width + x]
            }
        }
        return rotated
    }

    private fun onBarcodeFound(text: String) {
        mResultSent = true
        mCamera?.setPreviewCallback(null)

        val data = Intent()
        data.putExtra(EXTRA_BARCODE, Barcode(text))
        setResult(CommonStatusCodes.SUCCESS, data)
        finish()
    }

    companion object {
        private const val TAG = "BarcodeCaptureActivity"

        // Intent extras HomeActivity sets, and the key it reads the result from
        private const val EXTRA_AUTO_FOCUS = "AutoFocus"
        private const val EXTRA_USE_FLASH = "UseFlash"
        private const val EXTRA_BARCODE = "Barcode"

        private val SUPPORTED_FORMATS = listOf(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.AZTEC,
            BarcodeFormat.PDF_417,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR,
            BarcodeFormat.ITF
        )
    }
}
