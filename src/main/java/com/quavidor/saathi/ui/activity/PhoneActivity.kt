/*
 * Runs a phone-number sign-in. The user types a 10-digit number or picks one from the hint picker,
 * Firebase PhoneAuthProvider sends an OTP, and a ViewSwitcher flips to a six-box OTP screen that
 * the user fills in or the SMS retriever receiver fills. The callbacks built in onCreate store the
 * verification id and resend token, and any credential is signed in through FirebaseAuth. After
 * sign-in, updateUI reads an access token from the current user and calls the app's login API
 * through doLogin: a user with a non-empty web_url is saved to prefs and opens HomeActivity, while
 * a network failure signs out and returns to the phone screen. Most view and client fields are
 * lateinit and assigned in onCreate, so it must run before any other method here.
 */
package com.quavidor.saathi.ui.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.quavidor.saathi.R
import com.quavidor.saathi.SaathiApplication
import com.quavidor.saathi.firebaseui.CountryListSpinner
import com.quavidor.saathi.io.APIClient
import com.quavidor.saathi.model.User
import com.quavidor.saathi.model.UserDetails
import com.quavidor.saathi.utility.Constants
import org.jetbrains.anko.alert
import retrofit2.Response
import java.util.Locale
import java.util.concurrent.TimeUnit

class PhoneActivity : AppCompatActivity(), View.OnClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, OtpReceivedInterface {

    /**
     * Assigned in onCreate; logLoginEvent and logEventForAnalytics both need it.
     */
    lateinit var logger: AppEventsLogger
    /**
     * Required by OtpReceivedInterface and left empty, so an SMS retrieval timeout leaves the OTP
     * boxes for the user to type.
     */
    override fun onOtpTimeout() {

    }


    fun logLoginEvent() {
        logger.logEvent("Login")
    }

    /**
     * Sends one event name and bundle to Facebook, Firebase Analytics and AppsFlyer in that order.
     * Any exception, including an unassigned lateinit tracker, is caught and logged, and the
     * trackers after the one that threw are skipped.
     */
    fun logEventForAnalytics(eventName: String, bundle: Bundle) {
        try {
            logger.logEvent(eventName, bundle)
            mFirebaseAnalytics.logEvent(eventName, bundle)
            afInAppEvent.trackEvent(applicationContext, eventName, getLogDataForAppsFlyer(bundle))
        } catch (ex: Exception) {
            Logger.e("unable to post events on servers = $ex")
        }
    }

    /**
     * Copies each bundle key and its value into a map for the AppsFlyer call; an empty bundle
     * gives an empty map.
     */
    fun getLogDataForAppsFlyer(bundle: Bundle): HashMap<String, Any?> {
        val map: HashMap<String, Any?> = HashMap<String, Any?>()
        val keys = bundle.keySet()
        for (key in keys) {
            map.put(key, bundle.get(key))
        }
        return map
    }

    /**
     * Makes the language code saved in prefs the default locale and pushes it into the base
     * context's resources, so later getString calls return that language. Text already on screen
     * keeps the old language until updateViews sets it again.
     */
    fun loadLanguage() {
        val language = SaathiApplication.instance!!.prefs
            .language
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
    }

    /**
     * Sets each label on the phone screen again after loadLanguage changed the locale; labels on
     * the OTP screen are not refreshed here.
     */
    private fun updateViews(){

        havent_signup.text = getString(R.string.no_sign_up_text)
        to_continue.text = getString(R.string.sign_up_text)
        enter_your_phone.text = getString(R.string.enter_mobile_text)
        mobile_number_hint.text = getString(R.string.mobile_hint_message)
        btnLogin.setText(getString(R.string.btn_continue))
        mCountryListSpinner.invalidate() // re-draw spinner
        editPhoneNumber.setHint(R.string.mobile_hint)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so the layout inflates in the saved language.
        loadLanguage()
        setContentView(R.layout.activity_phone_login_view_switcher)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        //initializing
        mSmsBroadcastReceiver = SmsBroadcastReceiver()
        logger = AppEventsLogger.newLogger(this)
        afInAppEvent = AppsFlyerLib.getInstance()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application)
        //set google api client for hint request
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .enableAutoManage(this, this)
            .addApi(Auth.CREDENTIALS_API)
            .build()
        // The receiver passes each retrieved code back to onOtpReceived.
        mSmsBroadcastReceiver!!.setOnOtpListeners(this)

        //register intent filter for the SMS retriever
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        // Registered on the application context, and unregistered in onDestroy.
        applicationContext.registerReceiver(mSmsBroadcastReceiver, intentFilter)
        // Starts listening for the verification SMS, which reaches the receiver registered above
        // as the SMS_RETRIEVED broadcast.
        SmsRetriever.getClient(this).startSmsRetriever()

        // The picker's result arrives later in onActivityResult, after this method has assigned
        // the phone field and country spinner it writes to.
        getHintPhoneNumber()
        havent_signup = findViewById<TextView>(R.id.havent_signup)
        to_continue = findViewById<TextView>(R.id.to_continue)
        enter_your_phone = findViewById<TextView>(R.id.enter_your_phone)
        mobile_number_hint = findViewById<TextView>(R.id.mobile_number_hint)
        editPhoneNumber = findViewById<EditText>(R.id.phone_edit)
        btnLogin = findViewById<TextView>(R.id.continue_btn)
        // Continue starts greyed out; only the text watcher below turns it on.
        btnLogin.setBackgroundResource(R.drawable.rounded_corner_disable)
        viewSwitcher = findViewById<ViewSwitcher>(R.id.view_switcher)
        otpSentToText = findViewById<TextView>(R.id.otp_mobile_number)
        resendText = findViewById<TextView>(R.id.resend_text)

        editOTPCode1 = findViewById<EditText>(R.id.otp_first_digit)
        editOTPCode2 = findViewById<EditText>(R.id.otp_second_digit)
        editOTPCode3 = findViewById<EditText>(R.id.otp_third_digit)
        editOTPCode4 = findViewById<EditText>(R.id.otp_fourth_digit)
        editOTPCode5 = findViewById<EditText>(R.id.otp_fifth_digit)
        editOTPCode6 = findViewById<EditText>(R.id.otp_sixth_digit)

        editPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Exactly 10 characters enables Continue, and 9 or 11 disables it, so the button
                // follows the length on every edit.
                if (s!!.length == 10) {
                    btnLogin.setBackgroundResource(R.drawable.rounded_corner_voilet)
                    btnLogin.setClickable(true)
                } else {
                    btnLogin.setBackgroundResource(R.drawable.rounded_corner_disable)
                    btnLogin.setClickable(false)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        // Each OTP box moves focus to the next box when it gets a character and back to the
        // previous box when it is emptied, so digits go in one per box. The first box has no
        // previous box, so it only moves forward.
        editOTPCode1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (!TextUtils.isEmpty(p0) && p0!!.length >= 1)
                    editOTPCode2.requestFocus()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        editOTPCode2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (!TextUtils.isEmpty(p0) && p0!!.length >= 1)
                    editOTPCode3.requestFocus()
                else
                    editOTPCode1.requestFocus()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        editOTPCode3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (!TextUtils.isEmpty(p0) && p0!!.length >= 1) {
                    editOTPCode4.requestFocus()
                } else {
                    editOTPCode2.requestFocus()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        editOTPCode4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (!TextUtils.isEmpty(p0) && p0!!.length >= 1) {
                    editOTPCode5.requestFocus()
                } else {
                    editOTPCode3.requestFocus()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        editOTPCode5.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (!TextUtils.isEmpty(p0) && p0!!.length >= 1) {
                    editOTPCode6.requestFocus()
                } else {
                    editOTPCode4.requestFocus()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        editOTPCode6.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // The last box hands focus to Verify; btnVerify is assigned later in onCreate, but
                // this watcher only fires on later edits.
                if (!TextUtils.isEmpty(p0) && p0!!.length >= 1) {
                    btnVerify.requestFocus()
                } else {
                    editOTPCode5.requestFocus()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        btnVerify = findViewById<TextView>(R.id.submit_btn)
        btnResend = findViewById<TextView>(R.id.resend_btn)
        // [START initialize_auth]
        auth = FirebaseAuth.getInstance()
        // [END initialize_auth]
        mCountryListSpinner = findViewById<CountryListSpinner>(R.id.contry_code)

        //set toolbar title
        titleTextView = findViewById<TextView>(R.id.tool_bar_title)
        rgLanguage = findViewById<RadioGroup>(R.id.language_group)

        // Checks the saved language before the listener is attached, so this first check does not
        // trigger a reload.
        if (SaathiApplication.instance!!.prefs.language == Constants.HINDI) {
            rgLanguage.check(R.id.rb_hindi)
        } else {
            rgLanguage
                .check(R.id.rb_english)
        }
        rgLanguage.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: RadioGroup?, i: Int) {
                if (radioGroup != null) {
                    // English and Hindi save their code to prefs, then reload the locale and
                    // relabel the views; any other id only reloads the language already saved.
                    when (radioGroup.getCheckedRadioButtonId()) {
                        R.id.rb_english    -> {
                            SaathiApplication.instance!!
                                .prefs
                                .language = Constants.ENGLISH

                            loadLanguage()
                            updateViews()
                        }
                        R.id.rb_hindi    -> {
                            SaathiApplication.instance!!
                                .prefs
                                .language = Constants.HINDI

                            loadLanguage()
                            updateViews()
                        }

                        else      -> {
                            loadLanguage()
                            updateViews()
                        }
                    }
                }
            }

        })

        back = findViewById<ImageView>(R.id.back_button)


        // Click listeners
        btnLogin.setOnClickListener(this)
        btnVerify.setOnClickListener(this)
        // Comes after setOnClickListener because setOnClickListener makes a view clickable again.
        btnLogin.setClickable(false)
        back.setOnClickListener(this)
        btnResend.setOnClickListener(this)

        // Starts on the phone screen, with back hidden, the countdown hidden and no timer running.
        updateTitle(false)

        val phoneConfig = AuthUI.IdpConfig.PhoneBuilder().build()
        // Passes the params of the FirebaseUI default phone provider config to the country
        // spinner.
        mCountryListSpinner.init(phoneConfig.getParams())
        // Initialize phone auth callbacks
        // [START phone_auth_callbacks]
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Called when Firebase verifies the number without the user typing the code. updateUI
            // has no branch for STATE_VERIFY_SUCCESS, so the work that follows is the direct
            // sign-in.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                progressBar.setVisibility(View.GONE)
                Log.d(TAG, "onVerificationCompleted:" + credential)
                logEventForAnalytics("otp_verified", Bundle())

                verificationInProgress = false
                updateUI(STATE_VERIFY_SUCCESS, credential)
                signInWithPhoneAuthCredential(credential)
            }

            override fun onCodeAutoRetrievalTimeOut(s: String) {
                progressBar.setVisibility(View.GONE)
                super.onCodeAutoRetrievalTimeOut(s)
            }

            // Only an invalid number and an exceeded quota show a message; any other failure only
            // hides the progress bar.
            override fun onVerificationFailed(e: FirebaseException) {
                progressBar.setVisibility(View.GONE)
                Log.w(TAG, "onVerificationFailed", e)

                verificationInProgress = false

                if (e is FirebaseAuthInvalidCredentialsException) {
                    Toast.makeText(this@PhoneActivity, "Invalid phone number.", Toast.LENGTH_SHORT)
                        .show()
                } else if (e is FirebaseTooManyRequestsException) {
                    Snackbar.make(
                        findViewById(android.R.id.content), "Quota exceeded.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }

            // Keeps the id for verifyPhoneNumberWithCode and the token for Resend, then switches
            // to the OTP screen through updateUI.
            override fun onCodeSent(
                verificationId: String, token: PhoneAuthProvider.ForceResendingToken
            ) {
                progressBar.setVisibility(View.GONE)
                Log.d(TAG, "onCodeSent:" + verificationId)
                progressBar.setVisibility(View.GONE)
                logEventForAnalytics("otp_sent", Bundle())
                storedVerificationId = verificationId
                resendToken = token


                updateUI(STATE_CODE_SENT)
            }
        }
        logLoginEvent()
    }

    /**
     * Non-null while the OTP screen counts down; updateTitle(false) cancels it and sets it back to
     * null.
     */
    var cTimer: CountDownTimer? = null

    fun startTimer() {

        // Runs 30000 ms with a tick each 1000 ms. Each tick shows whole seconds by integer
        // division, so 12400 ms left shows 12. When it finishes, the countdown text is replaced by
        // the Resend button.
        cTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                resendText.text = java.lang.String.format(
                    getString(R.string.verify_otp),
                    millisUntilFinished / 1000
                )
            }

            override fun onFinish() {
                btnResend.visibility = View.VISIBLE
                resendText.visibility = View.GONE

            }
        }
        cTimer!!.start()
    }

    /**
     * Request code that onActivityResult matches to find the hint picker's result.
     */
    private val RESOLVE_HINT = 2

    /**
     * Asks the credentials API for a picker of the phone numbers on the device and starts it for a
     * result. If sending fails, the trace is printed and the user types the number by hand.
     */
    fun getHintPhoneNumber() {
        // Google Api Client to fetch hints
        val hintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()
        val intent = Auth.CredentialsApi.getHintPickerIntent(
            mGoogleApiClient,
            hintRequest
        )
        try {
            startIntentSenderForResult(intent.intentSender, RESOLVE_HINT, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }

    }


    /**
     * Rejects only an empty field; the text watcher handles the length by making Continue
     * clickable.
     */
    private fun validatePhoneNumber(): Boolean {
        if (TextUtils.isEmpty(editPhoneNumber.text.toString())) {
            Toast.makeText(this, "Please enter mobile number", Toast.LENGTH_SHORT)
                .show()
            return false
        }
        return true
    }

    /**
     * The number is the spinner's country code text followed by the local digits. Firebase times
     * out after 60 seconds and reports through callbacks, which are tied to this activity.
     */
    private fun startPhoneNumberVerification(phoneNumber: String) {
        progressBar.setVisibility(View.VISIBLE)
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,
            60,
            TimeUnit.SECONDS,
            this@PhoneActivity,
            callbacks
        )
        verificationInProgress = true
    }

    /**
     * Builds a credential from the id stored in onCodeSent and the typed code, then signs in the
     * same way as automatic verification.
     */
    private fun verifyPhoneNumberWithCode(
        verificationId: String?,
        code: String
    ) {

        val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Sends the same request as startPhoneNumberVerification plus the token from onCodeSent, so
     * Firebase sends a new code; unlike the first send, it does not show the progress bar.
     */
    private fun resendVerificationCode(
        phoneNumber: String,
        token: PhoneAuthProvider.ForceResendingToken
    ) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,
            60,
            TimeUnit.SECONDS,
            this@PhoneActivity,
            callbacks,
            token
        )
    }

    /**
     * The title is the same in both states. true shows back and the countdown text; false hides
     * them and stops the timer, so it cannot bring up Resend on the phone screen later.
     */
    private fun updateTitle(isOTPLayout: Boolean) {
        if (isOTPLayout) {
            titleTextView.text = getString(R.string.str_log_in)
            back.visibility = View.VISIBLE
            resendText.visibility = View.VISIBLE
        } else {
            titleTextView.text = getString(R.string.str_log_in)
            back.visibility = View.INVISIBLE
            resendText.visibility = View.GONE
            if (cTimer != null) {
                cTimer!!.cancel()
                cTimer = null
            }
        }
    }

    /**
     * On success, passes the signed-in user to updateUI as STATE_SIGNIN_SUCCESS, which starts the
     * app login. On failure, it hides progress and shows a message only for an invalid code.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
            .addOnCompleteListener(
                this
            ) { task ->

                if (task.isSuccessful) {
                    progressBar.setVisibility(View.GONE)
                    Log.d(TAG, "signInWithCredential:success")
                    val result = task.result
                    val user: FirebaseUser? = result?.user
                    updateUI(STATE_SIGNIN_SUCCESS, user)
                } else {
                    progressBar.setVisibility(View.GONE)
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(this@PhoneActivity, "Invalid code", Toast.LENGTH_SHORT)
                            .show()
                    }

                }


            }
    }


    private lateinit var auth: FirebaseAuth

    /**
     * Set true when a request starts and false when a verification callback ends it.
     */
    private var verificationInProgress: Boolean = false

    /**
     * Stays empty until onCodeSent stores the id that Firebase returned.
     */
    private var storedVerificationId: String = ""
    /**
     * Assigned only in onCodeSent and read by the Resend button.
     */
    private lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks

    /**
     * Six one-digit boxes joined in order to form the code.
     */
    lateinit var editOTPCode1: EditText
    lateinit var editOTPCode2: EditText
    lateinit var editOTPCode3: EditText
    lateinit var editOTPCode4: EditText
    lateinit var editOTPCode5: EditText
    lateinit var editOTPCode6: EditText
    lateinit var havent_signup: TextView
    lateinit var to_continue: TextView
    lateinit var enter_your_phone: TextView
    lateinit var mobile_number_hint: TextView
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var afInAppEvent: AppsFlyerLib

    lateinit var editPhoneNumber: EditText
    lateinit var btnLogin: TextView
    lateinit var viewSwitcher: ViewSwitcher
    lateinit var otpSentToText: TextView


    lateinit var btnVerify: TextView
    lateinit var btnResend: TextView
    lateinit var back: ImageView
    lateinit var mCountryListSpinner: CountryListSpinner
    lateinit var titleTextView: TextView
    lateinit var resendText: TextView
    lateinit var progressBar: ProgressBar


    lateinit var rgLanguage: RadioGroup


    /**
     * Posted by loginFailed after OK is tapped; goes back to the phone view unless the activity is
     * finishing.
     */
    internal val mLoginRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing) {
                viewSwitcher.showPrevious()
                updateTitle(false)
            }
        }

    }


    /**
     * Calls the login API with the sign-in data. A successful body whose user has a non-empty
     * web_url is stored as JSON in prefs and opens home. An empty web_url or an unsuccessful
     * response does nothing, and a failed call goes to loginFailed.
     */
    fun doLogin(
        action: String,
        token: String,
        socialId: String,
        userType: String,
        referrer: String,
        lang: String
    ) {

        APIClient.callLoginAPI(object : APIClient.RetrofitCallbackListener {
            override fun onSuccessResponseListener(res: Response<Any>) {
                if (res.isSuccessful) {
                    val userDetails = res.body() as UserDetails?

                    userDetails?.let {
                        val user = userDetails.response.content.user
                        if (user.web_url.length > 0) {
                            SaathiApplication.instance!!.prefs.userDetail = Gson()
                                .toJson(user)
                            doLoadPage(user)
                        }
                    }
                }
            }

            override fun onFailureResponseListener() {
                loginFailed()

            }

        }, action, token, socialId, userType, referrer, lang)

    }

    override fun onConnected(p0: Bundle?) {

    }

    override fun onConnectionSuspended(p0: Int) {
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
    }

    /**
     * While back is visible, which happens only on the OTP screen, the back key returns to the
     * phone screen instead of leaving.
     */
    override fun onBackPressed() {
        if (back.visibility == View.VISIBLE) {
            showHideLoginScreen(true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Matches the registerReceiver call in onCreate on the same application context.
     */
    override fun onDestroy() {
        applicationContext.unregisterReceiver(mSmsBroadcastReceiver)
        super.onDestroy()
    }


    var mSmsBroadcastReceiver: SmsBroadcastReceiver? = null
    var mGoogleApiClient: GoogleApiClient? = null

    /**
     * Credential overload; passes a null user so the shared updateUI gets the credential.
     */
    private fun updateUI(uiState: Int, cred: PhoneAuthCredential) {
        updateUI(uiState, null, cred)
    }

    /**
     * The default user comes from auth.currentUser at call time. Only STATE_CODE_SENT and
     * STATE_SIGNIN_SUCCESS have branches.
     */
    private fun updateUI(
        uiState: Int,
        user: FirebaseUser? = auth.currentUser,
        cred: PhoneAuthCredential? = null
    ) {
        when (uiState) {
            STATE_CODE_SENT       -> {
                showHideLoginScreen(false)
                // Shows only the last two digits typed; for 9876543210 the text gets 10.
                otpSentToText.text = java.lang.String.format(
                    getString(R.string.otp_sent_to),
                    editPhoneNumber.getText().toString()
                        .takeLast(2)
                )
            }
            STATE_SIGNIN_SUCCESS      -> {
                // Reads the user again from FirebaseAuth instead of using the user parameter.
                val auth = FirebaseAuth.getInstance()
                val current = auth.currentUser
                if (current != null) {
                    // Parses the JSON string that current.zzf() returns and takes its access_token
                    // field as the token sent to the login API.
                    val jsonElement = Gson().fromJson(
                        current.zzf(),
                        JsonObject::class.java
                    )
                    val accessToken = jsonElement.get("access_token").asString
                    Logger.d("UID FIREBASE ${current.uid}")
                    val socialId: String = current.uid
                    val userType = "saathi"
                    val referrerDetails = SaathiApplication.instance!!.prefs.referrerDetails
                    val language = SaathiApplication.instance!!.prefs
                        .language
                    // Sends action login and user type saathi, with the referrer and language from
                    // prefs.
                    doLogin("login", accessToken, socialId, userType, referrerDetails, language)
                }
            }

        }
    }

    /**
     * Continue checks the number and starts verification. Resend asks again with the stored token.
     * Submit joins the boxes into one code. Back returns to the phone screen.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.continue_btn -> {

                logEventForAnalytics("continue_button_click", Bundle())
                if (validatePhoneNumber()) {

                    startPhoneNumberVerification(mCountryListSpinner.getText().toString() + editPhoneNumber.text.toString())
                }
            }
            R.id.resend_btn -> {
                logEventForAnalytics("otp_resend_button_click", Bundle())
                val phoneNumber = mCountryListSpinner.getText().toString() + editPhoneNumber.text.toString()
                resendVerificationCode(phoneNumber, resendToken)
            }
            R.id.submit_btn -> {
                progressBar.setVisibility(View.VISIBLE)
                // Boxes holding 1, 2, 3, 4, 5, 6 give 123456. Only an all-empty result is stopped
                // below, so a partial code still goes to Firebase.
                val code =
                    editOTPCode1.text.toString() + editOTPCode2.text.toString() + editOTPCode3.text.toString() + editOTPCode4.text.toString() + editOTPCode5.text.toString() + editOTPCode6.text.toString()
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this@PhoneActivity, "OTP Cant be empty", Toast.LENGTH_SHORT)
                        .show()
                    progressBar.setVisibility(View.GONE)
                    return
                }
                logEventForAnalytics("otp_verified_button_click", Bundle())
                verifyPhoneNumberWithCode(storedVerificationId, code)
            }
            R.id.back_button -> showHideLoginScreen(true)
        }
    }

    /**
     * Logs the login with the user id and session id, and sets both as the analytics identity. The
     * finally block opens home whether or not the logging throws.
     */
    fun doLoadPage(user: User) {
        try {
            val params = Bundle()
            params.putInt("user_id", user.user_id)
            params.putString("session_id", user.session_id)
            logEventForAnalytics("login", params)
            mFirebaseAnalytics.setUserProperty("user_id", user.user_id.toString())
            mFirebaseAnalytics.setUserProperty("session_id", user.session_id)
            mFirebaseAnalytics.setUserId(user.user_id.toString())
            AppsFlyerLib.getInstance().setCustomerUserId(user.user_id.toString())
        } catch (error: Error) {
            Logger.e("unable to log message on FB/firebase")
        } finally {
            showHome("ACCESS_WEB")
        }
    }

    /**
     * Finishes this activity so the back key from home does not return to sign-in.
     */
    private fun showHome(action: String) {
        val intent = Intent(this@PhoneActivity, HomeActivity::class.java)
        intent.action = action
        startActivity(intent)
        finish()
    }

    /**
     * true clears the boxes, which fires the OTP watchers and moves focus back box by box, then
     * hides Resend, shows the phone view and resets the title. false moves forward only if the OTP
     * layout is not already showing, so a repeated code send does not flip back; it then hides the
     * keyboard and starts the countdown.
     */
    fun showHideLoginScreen(isLoginScreen: Boolean) {
        if (isLoginScreen) {
            editOTPCode1.setText("")
            editOTPCode2.setText("")
            editOTPCode3.setText("")
            editOTPCode4.setText("")
            editOTPCode5.setText("")
            editOTPCode6.setText("")
            btnResend.visibility = View.GONE
            viewSwitcher.showPrevious()
            updateTitle(false)
        } else {
            val view = viewSwitcher.currentView
            if (view.id != R.id.verify_otp_layout) {
                viewSwitcher.showNext()
            }
            hideKeyboard(editPhoneNumber)
            startTimer()
            updateTitle(true)
        }

    }


    /**
     * Signs out of Firebase so no session is left after the app login fails. It alerts only while
     * the activity is active, and OK posts mLoginRunnable 10 ms later.
     */
    fun loginFailed() {
        FirebaseAuth.getInstance().signOut()
        if (!isFinishing) {
            val message = getString(R.string.login_fail_message)
            alert(message, getString(R.string.login_fail_title)) {
                positiveButton(android.R.string.ok) {
                    mHandler.postDelayed(mLoginRunnable, 10)
                }

            }.show()
        }
    }

    public fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    //Handler used to switch back to the login view after a failed login
    val mHandler = Handler()

    /**
     * Handles only the hint picker result, and only when it returns OK with data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESOLVE_HINT) {
            if (resultCode == RESULT_OK && data != null) {
                val cred = data.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")
                if (cred != null) {
                    val number = cred.id
                    //last 10 digits are the number, the rest is the country code
                    val localNumber = number.takeLast(10)
                    // Splits the picked number so the last 10 characters are local; +919876543210
                    // gives 9876543210 in the field and +91 in the spinner.
                    val countryCode = number.take(number.length - 10)
                    editPhoneNumber.setText(localNumber)
                    mCountryListSpinner.setText(countryCode)
                }
            }
        }

    }

    /**
     * Splits the code into characters and drops the empty pieces, so 482913 fills the boxes with
     * 4, 8, 2, 9, 1, 3. Each setText fires its box's watcher, and a code shorter than six leaves
     * the later boxes empty through getOrNull.
     */
    override fun onOtpReceived(otp: String?) {
        //set otp in editText, one digit per field
        val digits = otp!!.split("".toRegex()).filter { it.isNotEmpty() }.toTypedArray()
        editOTPCode1.setText(digits.getOrNull(0))
        editOTPCode2.setText(digits.getOrNull(1))
        editOTPCode3.setText(digits.getOrNull(2))
        editOTPCode4.setText(digits.getOrNull(3))
        editOTPCode5.setText(digits.getOrNull(4))
        editOTPCode6.setText(digits.getOrNull(5))
    }

    /**
     * Holds the state codes passed to updateUI and the log tag used throughout.
     */
    companion object {
        private val STATE_INITIALIZED = 1
        private val STATE_CODE_SENT = 2
        private val STATE_VERIFY_FAILED = 3
        private val STATE_VERIFY_SUCCESS = 4
        private val STATE_SIGNIN_FAILED = 5
        private val STATE_SIGNIN_SUCCESS = 6
        private val TAG = "PhoneAuthActivity"

        private val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
    }
}
