package com.quavidor.saathi.firebaseui

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.text.Collator
import java.util.Locale

/**
 * Shows the dialing code of the selected country, e.g. "+91", in front of the phone number field.
 * PhoneActivity joins getText() and the typed number into the number it verifies, and may also
 * set the text itself (a hint-picker result). Tapping the view opens a list of countries.
 */
class CountryListSpinner(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    // Region chosen by init or in the list; several regions share a code (+1 is US, CA, ...)
    private var mSelectedRegion: String? = null
    private var mDialog: AlertDialog? = null

    init {
        setOnClickListener { showCountryDialog() }
    }

    /**
     * Sets the default country: the ISO code under "extra_country_iso", else the country of the
     * number under "extra_phone_number", else the device's country, else India.
     */
    fun init(params: Bundle?) {
        val region = regionFromIso(params?.getString(EXTRA_COUNTRY_ISO))
            ?: regionFromPhoneNumber(params?.getString(EXTRA_PHONE_NUMBER))
            ?: regionFromIso(deviceCountry())
            ?: regionFromIso(Locale.getDefault().country)
            ?: DEFAULT_REGION

        setSelectedRegion(region)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mDialog?.dismiss()
        mDialog = null
    }

    private fun setSelectedRegion(region: String) {
        val code = phoneUtil.getCountryCodeForRegion(region)
        if (code <= 0) {
            return
        }
        mSelectedRegion = region
        text = "+$code"
    }

    /**
     * The supported regions, named in the current language and sorted by that name. The names
     * are built each time, so a language change on the login screen shows in the next list.
     */
    private fun showCountryDialog() {
        if (mDialog?.isShowing == true) {
            return
        }
        val locale = currentLocale()
        val collator = Collator.getInstance(locale)
        val countries = phoneUtil.supportedRegions
            .map { region -> CountryInfo(region, Locale("", region).getDisplayCountry(locale), phoneUtil.getCountryCodeForRegion(region)) }
            .sortedWith(Comparator { a, b -> collator.compare(a.name, b.name) })

        val labels = countries.map { "${it.name} (+${it.code})" }.toTypedArray<CharSequence>()

        val dialog = AlertDialog.Builder(context)
            .setSingleChoiceItems(labels, selectedIndex(countries)) { dialog, which ->
                setSelectedRegion(countries[which].region)
                dialog.dismiss()
            }
            .create()
        dialog.setOnDismissListener { if (mDialog === it) mDialog = null }
        mDialog = dialog
        dialog.show()
    }

    /**
     * Position of the current country in the list, or -1. The text wins over the remembered
     * region, since PhoneActivity may have set a code of its own.
     */
    private fun selectedIndex(countries: List<CountryInfo>): Int {
        val code = text?.toString()?.trim()?.removePrefix("+")?.toIntOrNull() ?: return -1
        val selected = mSelectedRegion
        if (selected != null && phoneUtil.getCountryCodeForRegion(selected) == code) {
            val index = countries.indexOfFirst { it.region == selected }
            if (index >= 0) {
                return index
            }
        }
        val mainRegion = phoneUtil.getRegionCodeForCountryCode(code)
        val index = countries.indexOfFirst { it.region == mainRegion }
        return if (index >= 0) index else countries.indexOfFirst { it.code == code }
    }

    private fun regionFromIso(iso: String?): String? {
        if (TextUtils.isEmpty(iso)) {
            return null
        }
        val region = iso!!.trim().uppercase(Locale.ROOT)
        return if (phoneUtil.supportedRegions.contains(region)) region else null
    }

    private fun regionFromPhoneNumber(phoneNumber: String?): String? {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null
        }
        return try {
            // A number without "+" is read as a national number of the device's country
            val defaultRegion = regionFromIso(deviceCountry()) ?: regionFromIso(Locale.getDefault().country)
                ?: DEFAULT_REGION
            val number = phoneUtil.parse(phoneNumber, defaultRegion)
            val region = phoneUtil.getRegionCodeForNumber(number)
                ?: phoneUtil.getRegionCodeForCountryCode(number.countryCode)
            regionFromIso(region)
        } catch (e: NumberParseException) {
            null
        }
    }

    private fun deviceCountry(): String? = currentLocale().country

    @Suppress("DEPRECATION")
    private fun currentLocale(): Locale {
        val configuration = resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (configuration.locales.isEmpty) null else configuration.locales.get(0)
        } else {
            configuration.locale
        }
        return locale ?: Locale.getDefault()
    }

    private class CountryInfo(val region: String, val name: String, val code: Int)

    companion object {
        // Keys FirebaseUI's phone provider uses in its params bundle
        private const val EXTRA_COUNTRY_ISO = "extra_country_iso"
        private const val EXTRA_PHONE_NUMBER = "extra_phone_number"

        // The app's users are in India
        private const val DEFAULT_REGION = "IN"
    }
}
