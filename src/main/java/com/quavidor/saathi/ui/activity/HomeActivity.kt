/*
 * Hosts a web app inside a WebView and connects it to native features: file downloads, dial and
 * mail links, barcode scanning, camera or gallery image upload, fullscreen video, push-token
 * updates and logout. initializeUi configures the WebView and its two clients, then parses the
 * stored user JSON for the start URL. Only when that URL is non-empty does it load the URL and
 * register the network callback, the local broadcast receiver and the permission prompt. Results
 * return through onActivityResult: request code 9001 brings a scanned barcode that is pushed into
 * the page with evaluateJavascript, while INPUT_FILE_REQUEST_CODE brings an image that is
 * compressed on lifecycleScope and handed to the pending mFilePathCallback. The page is expected
 * to define a saathi object with getRedirect and putScanValue functions.
 */
package com.quavidor.saathi.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.quavidor.saathi.R
import com.quavidor.saathi.SaathiApplication
import com.quavidor.saathi.io.APIClient
import com.quavidor.saathi.model.LogoutResultResponse
import com.quavidor.saathi.model.User
import com.quavidor.saathi.ui.barcodescanner.BarcodeCaptureActivity
import com.quavidor.saathi.ui.common.BaseActivity
import com.quavidor.saathi.utility.AnalyticsWebInterface
import com.quavidor.saathi.utility.Constants

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import id.zelory.compressor.constraint.size

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.Response

/**
 * Also listens for fragment back stack changes; the listener is attached in onPostCreate.
 */
class HomeActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * Parsed from the stored user JSON in initializeUi and again in doLogout. While it is null,
     * doUpdateTokenToServer does nothing.
     */
    var userDetail: User? = null
    /**
     * Written only by the callback registered in registerNetworkCall: true after onAvailable and
     * false after onLost.
     */
    var isNetworkAvailable: Boolean = false
    /**
     * Armed for 2000 ms by the first back press at the WebView's root. A second press in that
     * window exits through super.onBackPressed.
     */
    var doubleBackToExitPressedOnce = false
    lateinit var mWebview: WebView


    /**
     * Fullscreen video state. While a custom view is shown, these hold the view, its callback, and
     * the orientation and system UI flags to restore in onHideCustomView.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    private var mOriginalOrientation = 0
    private var mOriginalSystemUiVisibility: Int = 0
    protected var mFullscreenContainer: FrameLayout? = null

    /**
     * actualImage is the file resolved from the chosen or captured image. compressedImage is the
     * result of customCompressImage, which is what the page receives.
     */
    private var compressedImage: File? = null
    private var actualImage: File? = null


    val TAG = "HomeActivity"

    /**
     * Pending callback from onShowFileChooser. Each path that ends a chooser passes it either an
     * array of URIs or null, then sets it to null.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Request code of the image chooser, checked in onActivityResult. The barcode scanner uses
     * 9001, so the two results stay apart.
     */
    val INPUT_FILE_REQUEST_CODE = 1
    val FILECHOOSER_RESULTCODE = 1

    /**
     * Request code passed by makeRequest; onRequestPermissionsResult does not check it.
     */
    val REQUEST_CODE_PERMISSION = 101
    var mUM: ValueCallback<Uri>? = null
        private set
    var mUMA: ValueCallback<Array<Uri>>? = null
        private set
    var mUploadMessage: ValueCallback<Uri>? = null

    val FCR = 1
    /**
     * Set in onShowFileChooser to "file:" plus the temp file's absolute path. When the camera
     * returns no data URI, this string is parsed back into a file URI.
     */
    var mCameraPhotoPath: String? = null
    var mCapturedImageURI: Uri? = null


    /**
     * Layout inflated for this screen, exposed through the property BaseActivity declares.
     */
    override val layoutRes: Int
        get() = R.layout.activity_home

    /**
     * Title changes through this overload are ignored.
     */
    public override fun setTitle(title: CharSequence?) {
        // Empty
    }

    override fun initializeUi() {
        // The WebView has to be configured, and both clients attached, before loadUrl runs further
        // down.
        mWebview = findViewById(R.id.home_webview)

        val webSettings = mWebview.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.builtInZoomControls = true
        webSettings.setSupportZoom(true)
        // The page may not load http subresources while it is served over https.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.loadWithOverviewMode = true
        // Every load goes to the network instead of the HTTP cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.useWideViewPort = true
        mWebview.setBackgroundColor(Color.TRANSPARENT)
        mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Page scripts can call this object under the global name AnalyticsWebInterface.
        mWebview.addJavascriptInterface(AnalyticsWebInterface(application), "AnalyticsWebInterface")

        // Hands each download to the system DownloadManager. It forwards the WebView's cookies for
        // the URL and its user agent, so the request carries the same session as the page. The
        // file name is guessed from the URL, Content-Disposition and MIME type, and the file is
        // saved in the public Downloads folder.
        mWebview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading File...")
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // Visibility of the download Notification
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype)
            ) // Uri of the destination file

            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            // The toast is skipped when the activity is already finishing.
            if (!isFinishing) {
                Toast.makeText(
                    applicationContext, "Downloading File", //To notify the Client that the file is being downloaded
                    Toast.LENGTH_LONG
                ).show()
            }
        }


        // Catches a logout marker in page URLs, starts the notification redirect after each load,
        // and routes tel:, mailto: and scan: links to native handlers.
        mWebview.webViewClient = object : WebViewClient() {

            // Any page URL containing "action=logout" (for example "…/home?action=logout") starts
            // the native doLogout server call, and super is skipped for that URL.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                Log.d("WebView", "onPageStarted " + url)
                if (url != null) {
                    if (url.contains("action=logout")) {
                        doLogout()
                    } else
                        super.onPageStarted(view, url, favicon)
                }
            }

            // Runs on every finished load. The shouldCall flag inside doCallForNotification limits
            // how many times the redirect is sent.
            override fun onPageFinished(view: WebView?, url: String?) {
                doCallForNotification()

                Log.d("WebView", "onPageFinished " + url)
                super.onPageFinished(view, url)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }


            // Returning true means the app handled the link and the WebView does not load it;
            // returning false lets the WebView load it. tel: opens the dialer, mailto: opens a
            // SENDTO mail intent, and scan: opens the barcode scanner with autofocus on and flash
            // off, expecting a result under request code 9001.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                if (request != null) {
                    val url = request.url.toString()

                    Log.d("Saathi", "url to redirect = " + url)

                    if (url.startsWith("tel:")) {
                        handleTelLink(url)
                        return true

                    } else if (url.startsWith("mailto:")) {

                        val intent = Intent(Intent.ACTION_SENDTO, request.url)
                        startActivity(intent)

                        return true

                    } else if (url.startsWith("scan:")) {
                        val autoFocus = true
                        val useFlash = false
                        val intent = Intent(this@HomeActivity, BarcodeCaptureActivity::class.java)
                        intent.putExtra("AutoFocus", autoFocus)
                        intent.putExtra("UseFlash", useFlash)

                        startActivityForResult(intent, 9001)
                        return true
                    }
                }
                return false // Use this WebView for all URLs. Not open in any other app
            }
        }

        // Supplies the video poster, fullscreen video handling, permission logging and the camera
        // or gallery file chooser for <input type=file>.
        mWebview.webChromeClient = object : WebChromeClient() {

            // When the WebView has no poster of its own, the app logo is used in its place.
            override fun getDefaultVideoPoster(): Bitmap? {
                if (super.getDefaultVideoPoster() == null) {
                    return BitmapFactory.decodeResource(resources, R.drawable.saathi_logo_1)
                }

                return super.getDefaultVideoPoster()
            }

            // Removes the fullscreen view and restores the system UI flags and orientation saved
            // in onShowCustomView. The !! assumes onShowCustomView already stored a callback.
            override fun onHideCustomView() {
                (window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                window.decorView.systemUiVisibility = this@HomeActivity.mOriginalSystemUiVisibility
                requestedOrientation = this@HomeActivity.mOriginalOrientation
                this@HomeActivity.mCustomViewCallback!!.onCustomViewHidden()
                this@HomeActivity.mCustomViewCallback = null
            }

            // If a custom view is already showing, this request only hides it. Otherwise it saves
            // the current UI flags and orientation, stretches the view over the decor view, and
            // switches to immersive fullscreen.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (this@HomeActivity.mCustomView != null) {
                    onHideCustomView()
                    return
                } else {
                    this@HomeActivity.mCustomView = view
                    this@HomeActivity.mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
                    this@HomeActivity.mOriginalOrientation = requestedOrientation
                    this@HomeActivity.mCustomViewCallback = callback
                    (window.decorView as FrameLayout).addView(this@HomeActivity.mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
                }
            }


            // The request is only logged, then passed to the default handling.
            override fun onPermissionRequest(request: PermissionRequest?) {
                Log.i(TAG, "onPermissionRequest")
                super.onPermissionRequest(request)
            }

            @SuppressLint("SimpleDateFormat")
            @Throws(IOException::class)
            private fun createImageFile(): File {
                // The name is "JPEG_", a yyyyMMdd_HHmmss timestamp and "_", and createTempFile
                // adds a unique suffix and ".jpg" in the public Pictures folder. This gives the
                // camera an empty file to write into.
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val imageFileName = "JPEG_" + timeStamp + "_"
                return File.createTempFile(
                        imageFileName,
                        ".jpg",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                )
            }

            // Returns true, so the WebView waits for mFilePathCallback to be answered from
            // onActivityResult. fileChooserParams is not read: the chooser always offers images
            // from a gallery or content provider, plus the camera when a temp file could be made.
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                mFilePathCallback = filePathCallback
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // The camera option is only prepared when some app can handle
                // ACTION_IMAGE_CAPTURE.
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                    var photoFile: File? = null

                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        Log.e("HomeActivity", "Unable to create Image File", ex)
                    }

                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this@HomeActivity, "$packageName.fileprovider", photoFile)
                        )
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    } else {
                        // If the temp file could not be created, the camera option is dropped and
                        // only the gallery remains.
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"

                // The camera intent goes in as an extra choice next to the gallery intent; the
                // array is empty when there is no camera option.
                val intentArray: Array<Intent> = if (takePictureIntent != null) {
                    arrayOf(takePictureIntent)
                } else {
                    arrayOf()
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)


                return true
            }
        }


        // Stays empty when no user is stored or the user's web_url is empty, which leads to the
        // error toast below.
        var url: String = ""

        val gson = Gson()
        // A null prefs string makes Gson return null, so userDetail stays null.
        userDetail = gson.fromJson(
            SaathiApplication.getInstance()!!.prefs.userDetail,
            User::class.java
        )

        if (userDetail != null) {
            if (userDetail!!.web_url.isNotEmpty()) {
                url = userDetail!!.web_url
            }

            doUpdateTokenToServer()
        }



        // The receiver, network callback and permission prompt are set up only when a page is
        // actually loaded.
        if (url.isNotEmpty()) {
            mWebview.loadUrl(url)
            registerNetworkCall()
            register()
            setupPermissions()
        } else {
            Toast.makeText(this@HomeActivity, "Oops, unable to load components", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Stays true until one stored notification URL has been delivered to the page. After that,
     * later page loads skip the check.
     */
    var shouldCall = true
    /**
     * Runs 50 ms after a page finishes so the page's script is in place. If a notification URL is
     * stored, it calls saathi.getRedirect with the URL quoted as a JSON string, clears the stored
     * value and stops further checks. If nothing is stored, shouldCall stays true and the next
     * finished load checks again.
     */
    private fun doCallForNotification() {
        if (shouldCall) {
            mHandler.postDelayed({
                var notificationURL = SaathiApplication.getInstance()?.prefs?.internalNotification

                if (!notificationURL.isNullOrEmpty()) {
                    // JSONObject.quote wraps the value in double quotes and escapes embedded
                    // quotes and backslashes, so a value like a"b reaches the script as "a\"b" and
                    // cannot end the string literal.
                    val javaScript = "saathi.getRedirect(${JSONObject.quote(notificationURL)})";
                    Logger.d(javaScript);
                    mWebview.evaluateJavascript(javaScript, null);

                    SaathiApplication.getInstance()?.prefs?.internalNotification = ""
                    shouldCall = false;
                }
            }, 50)
        }
    }

    /**
     * Builds an ACTION_SEND mail intent of type message/rfc822. The recipient goes in as a
     * one-element array and the cc as a plain string extra.
     */
    private fun newEmailIntent(context: Context, address: String, subject: String, body: String, cc: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_CC, cc)
        intent.type = "message/rfc822"
        return intent
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed.
     */
    fun handleTelLink(url: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Checks if the app has permission to write to device storage and to use the camera
     *
     * If the app does not have permission then the user will be prompted to grant permissions
     */
    private fun setupPermissions() {

        // Runtime permissions exist only from API 23. If storage write or camera is missing, it
        // asks directly when no rationale is due for the listed permissions. Otherwise it first
        // shows a dialog whose OK button makes the same request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this@HomeActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this@HomeActivity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                if ((!ActivityCompat.shouldShowRequestPermissionRationale(this@HomeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                        (!ActivityCompat.shouldShowRequestPermissionRationale(this@HomeActivity, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                (!ActivityCompat.shouldShowRequestPermissionRationale(this@HomeActivity, Manifest.permission.CAMERA)))) {
                    makeRequest()
                } else {
                    val builder = AlertDialog.Builder(this@HomeActivity)
                    //Set message
                    builder.setMessage("Permission to access the File and Camera is required.")
                            .setTitle("Permission required")
                    builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            Log.i(TAG, "Clicked")
                            makeRequest()
                        }
                    })
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
    }

    /**
     * Asks for storage write and camera together under REQUEST_CODE_PERMISSION.
     */
    private fun makeRequest() {
        ActivityCompat.requestPermissions(
                this@HomeActivity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                REQUEST_CODE_PERMISSION
        )
    }


    /**
     * The grant results are passed on without further handling here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Removes the local receiver and the network callback. networkCallback is null when no URL was
     * loaded, because registerNetworkCall never ran, and the ?.let skips the unregister in that
     * case.
     */
    override fun onDestroy() {
        unRegister()
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    /**
     * Only app-local broadcasts with these four actions reach commandChangeReceiver.
     * ACTION_PRODUCT_CLICK has no branch there, so it is received and ignored.
     */
    private fun register() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_TOKEN_CHANGE")
        intentFilter.addAction("ACTION_LOGOUT_SUCCESS")
        intentFilter.addAction("ACTION_DO_LOGOUT")
        intentFilter.addAction("ACTION_PRODUCT_CLICK")

        LocalBroadcastManager.getInstance(this).registerReceiver(commandChangeReceiver, intentFilter)
    }

    private fun unRegister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandChangeReceiver)
    }

    /**
     * ACTION_TOKEN_CHANGE re-sends the push token. ACTION_LOGOUT_SUCCESS clears the stored login
     * and restarts at SplashActivity. ACTION_DO_LOGOUT signs out of Firebase and then sends
     * ACTION_LOGOUT_SUCCESS.
     */
    val commandChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ((action != null) && (!action.isEmpty())) {
                when (action) {

                    "ACTION_TOKEN_CHANGE" -> {
                        doUpdateTokenToServer()

                    }

                    "ACTION_LOGOUT_SUCCESS" -> {
                        // finish() removes this screen, so Back from the splash flow does not come
                        // back to the logged-in page.
                        SaathiApplication.getInstance()?.prefs?.setUserLogout()

                        val intent = Intent(this@HomeActivity, SplashActivity::class.java)
                        startActivity(intent)
                        finish()

                    }

                    "ACTION_DO_LOGOUT" -> {
                        FirebaseAuth.getInstance().signOut()


                        // Cleanup does not happen in this branch; it is left to whichever receiver
                        // handles the ACTION_LOGOUT_SUCCESS broadcast sent through the
                        // application's local broadcast manager.
                        SaathiApplication.getInstance()?.localBroadcastManager?.sendBroadcast(Intent("ACTION_LOGOUT_SUCCESS"))
                    }
                }
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Registered after creation so onBackStackChanged follows fragment pops.
        supportFragmentManager.addOnBackStackChangedListener(this)

    }

    /**
     * Kept so that onDestroy unregisters the same callback object that was registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun registerNetworkCall() {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        // The .also stores the callback in networkCallback before it is passed to
        // registerNetworkCallback.
        connectivityManager.registerNetworkCallback(builder.build(), object : ConnectivityManager.NetworkCallback() {


            override fun onAvailable(network: Network) {
                isNetworkAvailable = true
                Logger.i("onAvailable!")
            }

            override fun onLost(network: Network) {
                isNetworkAvailable = false
                Logger.i("onLost!")
            }
        }.also { networkCallback = it })
    }

    /**
     * Reads the session id from the stored user and sends it to the logout API with the progress
     * indicator shown. The !! requires the stored user JSON to parse to a non-null User. On a
     * successful response with a body, it signs out of Firebase, clears the stored login, resets
     * the language to English and restarts at SplashActivity. On failure it only hides the
     * progress indicator, and the user stays on the page.
     */
    fun doLogout() {

        var sessionID: String = ""
        val gson = Gson()
        val androidApp = SaathiApplication.getInstance()
        if (androidApp != null) {
            userDetail = gson.fromJson(
                    androidApp.prefs.userDetail,
                    User::class.java
            )

            sessionID = userDetail!!.session_id
        }

        showProgress()
        APIClient.callLogOut(sessionID, object : APIClient.RetrofitCallbackListener {

            override fun onSuccessResponseListener(res: Response<Any>) {
                hideProgress()
                if (res.isSuccessful) {
                    val response = res.body() as LogoutResultResponse?

                    if (response != null) {
                        // if user is successfully logout
                        FirebaseAuth.getInstance().signOut()

                        val app = SaathiApplication.getInstance()
                        if (app != null) {
                            app.prefs.setUserLogout()
                            app.prefs.language = Constants.ENGLISH

                            val intent = Intent(this@HomeActivity, SplashActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }

            override fun onFailureResponseListener() {
                hideProgress()
            }
        })
    }

    /**
     * Runs doSetDashboardView once no fragments remain on the fragment manager.
     */
    override fun onBackStackChanged() {
        if (supportFragmentManager.getFragments().size == 0) {
            doSetDashboardView()
        }
    }

    fun doSetDashboardView() {

    }

    /**
     * Sends the stored push token only when a user is loaded, the token is non-empty and it
     * differs from the user's fcm_id. For example, fcm_id "A" with token "B" calls the API, and
     * token "A" does nothing. The response is ignored and userDetail is not updated, so each call
     * re-sends while the two differ.
     */
    fun doUpdateTokenToServer() {
        if (userDetail != null) {
            var fcmToken = ""

            val androidApp = SaathiApplication.getInstance()
            if (androidApp != null) {
                fcmToken = androidApp.prefs.fcmToken
            }

            if (fcmToken.isNotEmpty()) {
                if (userDetail!!.fcm_id != fcmToken) {
                    APIClient.doUpdateFCM(fcmToken, object : APIClient.RetrofitCallbackListener {

                        override fun onSuccessResponseListener(res: Response<Any>) {
                            if (res.isSuccessful) {

                            }
                        }

                        override fun onFailureResponseListener() {
                        }
                    })
                }
            }
        }
    }

    /**
     * Web history is used first. At the root, the first press shows a toast and arms the flag. For
     * example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s show the toast twice.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        if (mWebview.canGoBack()) {
            mWebview.goBack()
        } else {
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Please click 'BACK' again to exit", Toast.LENGTH_SHORT).show()

            // Disarms the exit flag 2000 ms after it was set.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    doubleBackToExitPressedOnce = false
                }
            }, 2000)
        }

    }


    /**
     * Request code 9001 carries a scanner result. A chooser result is handled only when a callback
     * is pending; any other code goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanner returns a Barcode parcelable under the key "Barcode". Its
                    // displayValue is passed to saathi.putScanValue in the page.
                    val barcode = data.getParcelableExtra<Barcode>("Barcode")
                    if (barcode != null) {
                        Logger.d("Success");

                        val barCode = barcode.displayValue

                        // The scanned value is quoted so it reaches the page as a plain string
                        val javaScript = "saathi.putScanValue(${JSONObject.quote(barCode)})";

                        mWebview.evaluateJavascript(javaScript, null);

                    }
                } else {
                    Logger.d("Fail");
                }

            }
        } else if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // A cancelled chooser answers the WebView with null so it can open another chooser later.
        if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelled: release the pending file chooser callback
            if (requestCode == INPUT_FILE_REQUEST_CODE) {
                mFilePathCallback!!.onReceiveValue(null)
                mFilePathCallback = null
                return
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Check that the response is a good one
            if (data?.data == null) {
                // If there is no data uri, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    try {
                        val imageUri = Uri.parse(mCameraPhotoPath)
                        // FileUtil.from supplies the File that customCompressImage compresses. An
                        // IOException from it shows a toast and cancels the chooser with null.
                        actualImage = FileUtil.from(this, imageUri)
                        customCompressImage()
                    } catch (e: IOException) {// HANDLE THE ERROR CASE
                        Toast.makeText(this, "Failed to read picture data!", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                        mFilePathCallback!!.onReceiveValue(null)
                        mFilePathCallback = null
                    }

                }
            } else {
                // A gallery or content pick returns the chosen image's URI as the intent data.
                val dataString = data.dataString
                if (dataString != null) {
                    try {
                        val imageUri = data.data!!
                        actualImage = FileUtil.from(this, imageUri)
                        customCompressImage()
                    } catch (e: IOException) {// HANDLE THE ERROR CASE
                        Toast.makeText(this, "Failed to read picture data!", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                        mFilePathCallback!!.onReceiveValue(null)
                        mFilePathCallback = null
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the WebView's history into the bundle so onRestoreInstanceState can put it back.
        mWebview.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        mWebview.restoreState(savedInstanceState)
    }

    /**
     * Compresses actualImage in a lifecycleScope coroutine, so the work stops if the activity is
     * destroyed. The output is at most 1280×720, JPEG at quality 80, with a size target of
     * 2_097_152 bytes (2 × 1024 × 1024). setCompressedImage then delivers the result. With no
     * actualImage, the user only sees a toast.
     */
    private fun customCompressImage() {
        actualImage?.let{

            lifecycleScope.launch {
                // Custom compression
                compressedImage = Compressor.compress(this@HomeActivity, it) {
                    resolution(1280, 720)
                    quality(80)
                    format(Bitmap.CompressFormat.JPEG)
                    size(2_097_152) // 2 MB
                }
                setCompressedImage()
            }
        }?:run {

            Toast.makeText(this@HomeActivity, "Please choose an image!", Toast.LENGTH_SHORT).show()
        }

    }

    private fun setCompressedImage() {
        compressedImage?.let {
            val results = arrayOf(Uri.fromFile(it))

            mFilePathCallback!!.onReceiveValue(results)
            mFilePathCallback = null
        }
    }
}
