/*
 * Runs the splash screen: it reads notification and deep-link extras from the launching intent,
 * requests the remote config, then sends the user either to the phone login screen or, after a
 * status check, to the home screen. The install referrer is fetched on a single background thread
 * started from onCreate and saved to the application prefs. The config callback always ends in
 * doNext, which branches on whether a saved user parses from prefs. The fields filled by
 * readBundle are shared state read later by showNotification and doOpenNotification, just before
 * the activity finishes.
 */
package com.quavidor.saathi.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.quavidor.saathi.R
import com.quavidor.saathi.SaathiApplication
import com.quavidor.saathi.io.APIClient
import com.quavidor.saathi.model.ConfigResponse
import com.quavidor.saathi.model.User
import com.quavidor.saathi.model.UserDetails
import com.quavidor.saathi.ui.common.BaseActivity
import com.quavidor.saathi.utility.Constants
import com.quavidor.saathi.utility.Factory
import com.quavidor.saathi.utility.NetworkUtils
import retrofit2.Response
import org.jetbrains.anko.alert
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SplashActivity : BaseActivity() {
    lateinit var mAuth: FirebaseAuth
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult, where RESULT_OK
     * continues with doNext and any other result shows a toast and stays on this screen.
     */
    val UPDATE_REQUEST_CODE = 98

    /**
     * Filled from the "url" extra and stays empty when the extra is absent; doOpenNotification
     * does nothing with an empty value.
     */
    var url = ""
    var web_url = ""
    var from = ""
    var content_id = ""
    var content_type = ""
    /**
     * Compared case-insensitively with EXTERNAL and INTERNAL; any other value, including empty,
     * opens no link.
     */
    var deeplink_key = ""

    var notification_title = ""
    /**
     * A non-empty message is the only condition showNotification checks before it handles a deep
     * link.
     */
    var notification_message = ""
    var notification_image = ""

    /**
     * readBundle never sets this, so the value passed on is -1 unless other code changes it.
     */
    var notificationID = -1

    lateinit var progressBar: ProgressBar

    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * The isFinishing check skips navigation when the activity is already closing by the time a
     * delayed post runs.
     */
    internal val mHomeRunnable = Runnable {
        if (!isFinishing) {
            showHome("ACCESS_FULL")
        }
    }

    /**
     * Home is started first and the deep link second, so any external link activity is launched
     * after Home; finish then removes the splash from the back stack.
     */
    private fun showHome(action: String) {
        val intent = Intent(this@SplashActivity, HomeActivity::class.java)
        intent.action = action
        startActivity(intent)

        showNotification()

        finish()
    }

    /**
     * Posted with a delay from doNext and loginFailed; the isFinishing guard keeps it from opening
     * the login screen after the activity has closed.
     */
    internal val mLoginRunnable = Runnable {
        if (!isFinishing) {
            showLogin()
        }
    }

    /**
     * Sends an app_open event with an empty bundle to Firebase and an af_invite event to
     * AppsFlyer; initializeUi calls this only when the network is connected.
     */
    fun logAppOpenEvent() {
        val params = Bundle()

        mFirebaseAnalytics.logEvent("app_open", params)
        AppsFlyerLib.getInstance().trackEvent(applicationContext, "af_invite", null)
    }

    fun showLogin() {
        startActivity(Intent(this@SplashActivity, PhoneActivity::class.java))

        showNotification()

        finish()
    }

    /**
     * The url field is passed as the id argument, but doOpenNotification decides from the url and
     * deeplink_key fields.
     */
    private fun showNotification() {
        if (notification_message.length > 0) {
            doOpenNotification(content_type, url, notificationID, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The referrer lookup starts here, independently of the config and login flow in
        // initializeUi.
        checkInstallReferrer()
    }
    private lateinit var referrerClient : InstallReferrerClient
    /**
     * One worker thread, so the referrer connection is set up off the main thread.
     */
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val prefKey = "checkedInstallReferrer"

    /**
     * Builds a local client, not the referrerClient field, and hands it to the worker thread.
     */
    fun checkInstallReferrer() {
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        backgroundExecutor.execute {
            getInstallReferrerFromClient(referrerClient)

        }
        // Its one task stays queued; the thread ends once it has run.
        backgroundExecutor.shutdown()
    }

    /**
     * readBundle runs first so the notification fields are set before any navigation. Analytics
     * and the progress bar are assigned before their first use. When offline, no config request is
     * made and no app_open event is logged.
     */
    override fun initializeUi() {
        readBundle(intent)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application)

        progressBar = findViewById(R.id.progressBar)

        if (NetworkUtils.isNetworkConnected(this@SplashActivity)) {
            showProgressBar()
            mAuth = FirebaseAuth.getInstance()

            // Every outcome, whether success, HTTP error or failure, reaches doNext, so a config
            // problem never blocks startup.
            APIClient.doGetConfig(object : APIClient.RetrofitCallbackListener {
                override fun onSuccessResponseListener(res: Response<Any>) {
                    hideProgressBar()

                    if (res.isSuccessful) {
                        val app = SaathiApplication.instance
                        // When the application instance is null, neither prefs nor doNext is
                        // reached on this path.
                        if (app != null) {
                            val config = res.body() as ConfigResponse?

                            app.prefs.config = Gson().toJson(config)

                            config?.let {
                                val version =
                                    it.response.content.app_version_android.version
                                if (!version.equals(Factory.getAppVersion(), true)) {
                                    doNext()
                                } else {
                                    doNext()
                                }
                            } ?: doNext()
                        }
                    } else {
                        doNext()
                    }
                }

                override fun onFailureResponseListener() {
                    hideProgressBar()
                    doNext()
                }

            })
            logAppOpenEvent()
        } else {
            showNoNetworkWithExit()
        }
    }

    /**
     * Each extra is copied only when present, so missing extras keep the empty-string defaults.
     */
    private fun readBundle(myIntent: Intent?) {

        if (myIntent != null) {


            myIntent.getStringExtra("url")?.let {
                url = it
            }

            myIntent.getStringExtra("web_url")?.let {
                web_url = it
            }

            myIntent.getStringExtra("content_id")?.let {
                content_id = it
            }

            myIntent.getStringExtra("content_type")?.let {
                content_type = it
            }

            if (myIntent.hasExtra("deep_link_type")) {
                deeplink_key = myIntent.getStringExtra("deep_link_type")!!
            }


            myIntent.getStringExtra("title")?.let {
                notification_title = it
            }

            myIntent.getStringExtra("message")?.let {
                notification_message = it
            }

            myIntent.getStringExtra("image")?.let {
                notification_image = it
            }
        }
    }

    /**
     * For EXTERNAL the key is cleared after the browser intent starts, so a second call does not
     * reopen the link. For INTERNAL the url is only saved to prefs, and only when Factory.user is
     * non-null.
     */
    fun doOpenNotification(type: String, id: String, notificationId: Int, isRead: Int) {
        if (deeplink_key.equals("EXTERNAL", true) && url.length > 0) {
            deeplink_key = ""
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else if (deeplink_key.equals("INTERNAL", true) && url.length > 0) {
            if (Factory.user != null) {
                SaathiApplication.instance?.prefs?.internalNotification = url
            }
        }
    }

    /**
     * Runs on the background thread. The referrer string goes to the application prefs and a flag
     * is written to this activity's private preferences. On RemoteException the connection ends
     * and nothing is stored.
     */
    private fun getInstallReferrerFromClient(referrerClient: InstallReferrerClient) {

        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Only an OK response is handled; any other code leaves the referrer unread and
                // the flag unset, and ends the connection.
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response: ReferrerDetails
                        try {
                            response = referrerClient.installReferrer
                        } catch (e: RemoteException)
                        {
                            e.printStackTrace()
                            referrerClient.endConnection()
                            return
                        }

                        val referrerUrl = response.installReferrer

                        trackInstallReferrerForGTM(referrerUrl)

                        SaathiApplication.instance!!.prefs.referrerDetails = referrerUrl

                        // commit writes synchronously, which is acceptable here because this runs
                        // on the worker thread.
                        getPreferences(Context.MODE_PRIVATE).edit().putBoolean(prefKey, true).commit()

                        referrerClient.endConnection()
                    }
                    else -> referrerClient.endConnection()
                }
            }

            // A lost connection is ignored and no retry is attempted.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    private fun trackInstallReferrerForGTM(referrerUrl: String) {
        Handler(mainLooper).post {
        }
    }

    fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Gson returns null for a null or empty stored string, so with no saved user the login screen
     * opens after Constants.SPLASH_TIME_OUT. A saved user triggers a server status check instead.
     */
    fun doNext() {
        val user = Gson().fromJson<User>(
            SaathiApplication.instance!!.prefs.userDetail,
            User::class.java
        )

        if (user != null) {
            doGetStatus()
        } else {
            mHandler.postDelayed(mLoginRunnable, Constants.SPLASH_TIME_OUT)
        }
    }

    /**
     * The dialog's only button ends the activity, so this is an exit path and not a retry.
     */
    fun showNoNetworkWithExit() {
        if (!isFinishing) {
            alert(
                message = resources.getString(R.string.dialog_message_no_internet),
                title = resources.getString(R.string.dialog_title_no_internet)
            ) {
                positiveButton(android.R.string.ok) {
                    supportFinishAfterTransition()
                }
            }.show()
        }
    }

    /**
     * A non-empty web_url is treated as a valid session. The fresh user JSON is saved before
     * navigation, so the next launch's doNext finds it. An empty web_url leads to loginFailed. A
     * null body, an HTTP error or a failure shows the exit dialog.
     */
    fun doGetStatus() {
        showProgressBar()
        APIClient.callGetStatus(object : APIClient.RetrofitCallbackListener {
            override fun onSuccessResponseListener(res: Response<Any>) {
                hideProgressBar()

                if (res.isSuccessful) {
                    val user = res.body() as UserDetails?
                    user?.let {
                        if (it.response.content.user.web_url.length > 0) {
                            SaathiApplication.instance!!.prefs.userDetail =
                                Gson().toJson(it.response.content.user)

                            doLoadPage(it.response.content.user)
                        } else {
                            loginFailed()
                        }

                    } ?: showNoNetworkWithExit()
                } else {
                    showNoNetworkWithExit()
                }
            }

            override fun onFailureResponseListener() {
                hideProgressBar()
                showNoNetworkWithExit()
            }

        })

    }


    /**
     * The user argument is not read; Home receives only the ACCESS_WEB action.
     */
    fun doLoadPage(user: User) {
        showHome("ACCESS_WEB")
    }

    /**
     * requestWindowFeature only takes effect before content is added to the window, so this getter
     * must be read before the layout is set. Reading it also switches the window to full screen.
     */
    override val layoutRes: Int
        get() {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            return R.layout.activity_splash
        }

    /**
     * The update result either continues startup or leaves the user on the splash with a toast.
     * For the barcode code, the parcel is read but only a log line follows. super runs last for
     * every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(
                    this,
                    "you can not use old app, please restart and update",
                    Toast.LENGTH_SHORT
                ).show()
                Logger.d("Update flow failed! Result code: $resultCode")
            } else {
                doNext()
            }
        }

        // barcode reader result
        if (requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {

                if (data != null) {
                    val barcode = data.getParcelableExtra<Barcode>("Barcode")

                    Logger.d(
                        "Success"
                    )
                } else {
                    Logger.d("Fail")
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Signs out of Firebase before showing the dialog. OK posts the login runnable with a 10 ms
     * delay, so the login screen starts after the dialog's click handling returns.
     */
    fun loginFailed() {
        if (!isFinishing) {
            FirebaseAuth.getInstance().signOut()

            alert(
                message = resources.getString(R.string.login_fail_message),
                title = resources.getString(R.string.login_fail_title)
            ) {
                positiveButton(android.R.string.ok) {
                    mHandler.postDelayed(mLoginRunnable, 10)
                }
            }.show()
        }
    }

    /**
     * The mandatory dialog offers only Update. The optional one adds Skip, which continues normal
     * startup through doNext.
     */
    fun showUpdateDialog(isMandatory: Boolean) {
        if (isMandatory) {
            alert(
                message = resources.getString(R.string.str_app_update_message),
                title = resources.getString(R.string.str_app_update)
            ) {
                positiveButton(R.string.str_update) {
                    appUpdateListener()
                }
            }.show()
        } else {
            alert(
                message = resources.getString(R.string.str_app_update_message),
                title = resources.getString(R.string.str_app_update)
            ) {
                positiveButton(R.string.str_update) {
                    appUpdateListener()
                }
                negativeButton(R.string.str_skip) {
                    doNext()
                }
            }.show()
        }
    }

    /**
     * When an immediate update is available and allowed, Play's in-app flow starts and reports
     * back through onActivityResult with UPDATE_REQUEST_CODE. Otherwise the store listing opens
     * through the market scheme, falling back to the https URL when no app handles market links.
     * Only a success listener is registered, so a failed info request leaves the screen as it is.
     */
    fun appUpdateListener() {
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)


        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { info: AppUpdateInfo ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    this@SplashActivity,
                    UPDATE_REQUEST_CODE

                )
            } else {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }

            }
        }
    }


    /**
     * Reads the referrer string, the click and install-begin timestamps in seconds, and the
     * instant-launch flag from the referrerClient field, prints them to standard output, and ends
     * the connection.
     */
    private fun getReferrerData() {
        val response = referrerClient.installReferrer
        val referrerUrl = response.installReferrer
        val referrerClickTime = response.referrerClickTimestampSeconds
        val appInstallTime = response.installBeginTimestampSeconds
        val instantExperienceLaunched = response.googlePlayInstantParam

        println("Alex --> getReferrerData $referrerUrl -- $referrerClickTime "+
                "-- $appInstallTime -- $instantExperienceLaunched")

        referrerClient.endConnection();
    }
}
