package com.quavidor.saathi.ui.common

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the screen's layout and hands over to initializeUi().
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Posts to the main thread, so subclasses can update views from other threads.
     */
    val mHandler = Handler(Looper.getMainLooper())
    private var progressDialog: ProgressDialog? = null

    abstract val layoutRes: Int

    abstract fun initializeUi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // layoutRes is read before any content is set, so its getter may still request window
        // features.
        setContentView(layoutRes)
        // Runs after the layout is set, so initializeUi can look up its views.
        initializeUi()
    }

    /**
     * One dialog per activity, reused on each call. It is not cancelable, so back or an outside
     * tap cannot hide it; only hideProgress does.
     */
    fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply { setCancelable(false) }
        }
        progressDialog?.show()
    }

    fun hideProgress() {
        progressDialog?.dismiss()
    }
}
