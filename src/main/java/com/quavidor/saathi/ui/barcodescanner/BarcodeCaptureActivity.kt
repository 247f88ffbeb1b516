/*
 * Runs a full-screen camera preview and decodes each preview frame with ZXing until one yields
 * text. The camera is opened and configured in onResume, attached to the surface and started in
 * surfaceCreated, stopped when the surface goes, and released in onPause. onPreviewFrame reads the
 * preview size from the camera for each frame and finishes the activity on the first success.
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera

package com.quavidor.saathi.ui.barcodescanner

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

import java.io.IOException

/**
 * Camera preview that scans QR and bar codes. HomeActivity starts it for a "scan:" link with the
 * extras AutoFocus and UseFlash. The first code found in a preview frame ends it with
 * CommonStatusCodes.SUCCESS and a Barcode (displayValue = the text) under the extra "Barcode";
 * without a camera it ends with RESULT_CANCELED.
 */
class BarcodeCaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Non-null only between a successful onResume and onPause, so the surface callbacks use safe
     * calls.
     */
    private var mCamera: Camera? = null
    private lateinit var mSurfaceView: SurfaceView
    /**
     * One reader reused for every frame; it is reset after each attempt so no state carries into
     * the next frame.
     */
    private val mReader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSurfaceView = SurfaceView(this)
        mSurfaceView.holder.addCallback(this)
        setContentView(mSurfaceView)
    }

    override fun onResume() {
        super.onResume()
        // Camera.open() returns null when there is no back-facing camera and throws when the
        // camera cannot be opened; both end the activity as cancelled.
        val camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to open camera", e)
            null
        }
        if (camera == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // The parameters are a copy, edited and then written back once; a mode is set only when
        // its extra is true and the camera lists it as supported.
        val parameters = camera.parameters
        if (intent.getBooleanExtra("AutoFocus", false) &&
            parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true
        ) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        if (intent.getBooleanExtra("UseFlash", false) &&
            parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true
        ) {
            parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        }
        camera.parameters = parameters
        camera.setPreviewCallback(this)
        mCamera = camera
    }

    override fun onPause() {
        super.onPause()
        mCamera?.let {
            // The callback is cleared before release so no frame reaches onPreviewFrame for a
            // released camera.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        mCamera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            mCamera?.setPreviewDisplay(holder)
            mCamera?.startPreview()
        } catch (e: IOException) {
            Log.e(TAG, "Unable to start camera preview", e)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mCamera?.stopPreview()
    }

    /**
     * Decodes the luminance plane of each NV21 preview frame; the first code found is returned.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        // isFinishing stops further frames from being decoded once a result has been set.
        if (data == null || camera == null || isFinishing) return
        val size = camera.parameters.previewSize
        // Crops nothing: the whole Y plane, which for a 640x480 preview is the first 307200 bytes;
        // the chroma bytes after it are ignored and the image is not mirrored.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            mReader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No code in this frame, so wait for the next; the finally block still resets the
            // reader.
            return
        } finally {
            mReader.reset()
        }
        setResult(CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", Barcode(text)))
        finish()
    }

    companion object {
        private const val TAG = "BarcodeCaptureActivity"
    }
}
