/*
 * Sets up the app process at start: it records the running application in a static slot, registers
 * an AppsFlyer listener that turns install attribution into a UTM-style referrer string kept in
 * preferences, configures Logger, and applies any saved language. Preferences, tracker, analytics
 * and broadcast manager are created lazily on first use and shared through this object, which
 * other code reaches through the companion's accessors. Language changes go through
 * changeLanguage, which both saves the code and pushes the locale into the resources.
 */
package com.quavidor.saathi

import android.content.res.Configuration
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.quavidor.saathi.utility.AnalyticsManager
import com.quavidor.saathi.utility.Constants
import com.quavidor.saathi.utility.PreferenceUtils
import com.quavidor.saathi.utility.SaathiTracker
import java.util.Locale

class SaathiApplication : MultiDexApplication() {

    private val devKey = "YOUR_APPSFLYER_DEV_KEY"
    private val FIRST_LAUNCH = "FIRST_LAUNCH"
    private val REFERRER_DATE = "REFERRER_DATE"
    private val REFERRER_DATA = "REFERRER_DATA"

    companion object {
        private val TAG = SaathiApplication::class.java.simpleName

        /**
         * Returns null until onCreate has run setInstance, so callers that run before the
         * application is created must handle a missing instance.
         */
        @Synchronized
        fun getInstance(): SaathiApplication? {
            return sInstance
        }

        private fun setInstance(saathi: SaathiApplication) {
            sInstance = saathi
        }

        private var sInstance: SaathiApplication? = null

        /**
         * Property view of getInstance, exposed to Java as instanceOrNull so its getter does not
         * clash with the getInstance method's JVM name.
         */
        @get:JvmName("instanceOrNull")
        val instance: SaathiApplication?
            get() = getInstance()
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that other components can reach this instance through the companion as soon
        // as creation starts.
        setInstance(this)

        val listener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                if (conversionData != null) {
                    // The status entry picks the branch, compared case-insensitively; any status
                    // other than Organic or Non-organic stores no referrer.
                    val status = conversionData[Constants.AF_STATUS] as String
                    if (status.equals("Organic", true)) {

                        // Organic installs keep every UTM key but leave source, campaign and the
                        // SRGM campaign empty, and use the status word itself as the medium.
                        var refData = "${Constants.UTM_SOURCE}=&${Constants.UTM_CAMPAIGN}=&${Constants.UTM_MEDIUM}=${status}&${Constants.UTM_SRGM_CAMPAIGN}="
                        prefs.referrerDetails = refData
                        Logger.d("REFFF $refData")

                    } else if (status.equals("Non-organic", true)) {
                        val source = conversionData.getValue(Constants.UTM_SOURCE) as String
                        val campaign = conversionData.getValue(Constants.UTM_CAMPAIGN) as String
                        val medium = conversionData.getValue(Constants.UTM_MEDIUM) as String
                        val srgmCampaign = conversionData.getValue(Constants.UTM_SRGM_CAMPAIGN) as String

                        // Only non-empty values are appended, and each is followed by & except the
                        // SRGM campaign; for source fb, an empty campaign, medium cpc and an empty
                        // SRGM campaign, the result is the source pair, then the medium pair,
                        // ending in &.
                        var refData = ""
                        if (source.isNotEmpty())
                            refData += "${Constants.UTM_SOURCE}=${source}&"
                        if (campaign.isNotEmpty())
                            refData += "${Constants.UTM_CAMPAIGN}=${campaign}&"
                        if (medium.isNotEmpty())
                            refData += "${Constants.UTM_MEDIUM}=${medium}&"
                        if (srgmCampaign.isNotEmpty())
                            refData += "${Constants.UTM_SRGM_CAMPAIGN}=${srgmCampaign}"

                        prefs.referrerDetails = refData
                        Logger.d("REFFF $refData")
                    }
                }
            }

            override fun onConversionDataFail(errorMessage: String?) {
                Logger.d("error onAttributionFailure :  " + errorMessage)
            }

            // Deep-link attribution is only logged; nothing from it is stored.
            override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {
                if (conversionData != null)
                    conversionData.map { (key, value) ->
                        Logger.d("onAppOpen_attribute: ${key} = ${value}")
                    }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Logger.d("error onAttributionFailure :  " + errorMessage)
            }

        }

        //Initialize the Appsflyer SDK
        AppsFlyerLib.getInstance().init(devKey, listener, this)
        AppsFlyerLib.getInstance().startTracking(this, devKey);
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().enableFacebookDeferredApplinks(true);

        Logger.d("INVITE " + AppsFlyerProperties.getInstance().getString("af_invite"))


        // Every Logger line written through this adapter carries this tag.
        val formatStrategy = PrettyFormatStrategy.newBuilder()
                .tag("Carvaan Saathi")
                .build()

        Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))


        Logger.d("new language =  " + prefs.language)

        // With an empty saved language, the system locale is left in place.
        if (prefs.language.length > 0) {
            changeLanguage(prefs.language)
        }
    }


    /**
     * Reapplies the saved language after each configuration change, so the chosen locale is put
     * back into the resources over the incoming configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.d("new language =  " + prefs.language)

        if (prefs.language.length > 0) {
            changeLanguage(prefs.language)
        }
    }

    /**
     * Saves the code before applying it, so onCreate and onConfigurationChanged reapply the same
     * language later; the code is used as a bare language tag with no country, so hi gives Locale
     * hi.
     */
    fun changeLanguage(languageCode: String) {
        Logger.d("Language: $languageCode")
        prefs.language = languageCode
        val locale = Locale(languageCode)
        // The JVM default locale changes too, so locale-aware formatting follows the same language
        // as the resources.
        Locale.setDefault(locale)
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        // Mutating the shared configuration in place does not reach the loaded resources, so they
        // are updated explicitly on both paths below.
        conf.setLocale(locale)
        createConfigurationContext(conf)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applicationContext.createConfigurationContext(conf)
            res.updateConfiguration(conf, dm)
        } else {
            res.updateConfiguration(conf, dm)
        }
    }

    /**
     * The getter is synchronized on the application object, and the lazy block runs once, on first
     * access, which may come from the attribution listener.
     */
    @get:Synchronized
    val prefs: PreferenceUtils by lazy {
        PreferenceUtils(this)
    }

    //getting tracker instance
    @get:Synchronized
    val tracker: SaathiTracker by lazy {
        SaathiTracker(this)
    }

    @get:Synchronized
    val analyticsManager: AnalyticsManager by lazy {
        AnalyticsManager(this)
    }

    /**
     * This one is not marked synchronized like the others, but Kotlin's default lazy still creates
     * the manager only once.
     */
    val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(this)
    }
}
