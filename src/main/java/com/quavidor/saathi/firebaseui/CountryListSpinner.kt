package com.quavidor.saathi.firebaseui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.util.Locale

/**
 * Shows the dialing code of the selected country, e.g. "+91", in front of the phone number field.
 * Tapping it opens a list of countries to pick another.
 */
class CountryListSpinner(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    init {
        setOnClickListener { showCountryDialog() }
    }

    /**
     * Sets the default country: the ISO code under "extra_country_iso", else the country of the
     * number under "extra_phone_number", else the device's country, else India.
     */
    fun init(params: Bundle?) {
        // Tried in this order. Each candidate is uppercased, and the first one that libphonenumber
        // supports wins, so null, empty or unknown codes fall through. "IN" is used only when none
        // of them match.
        val region = listOf(
            params?.getString("extra_country_iso"),
            regionOfNumber(params?.getString("extra_phone_number")),
            resources.configuration.locales[0].country,
            Locale.getDefault().country
        ).map { it?.uppercase(Locale.ROOT) }.firstOrNull { it in phoneUtil.supportedRegions } ?: "IN"
        text = "+" + phoneUtil.getCountryCodeForRegion(region)
    }

    /**
     * A number without a leading "+" is read as Indian. If it cannot be parsed, this gives null,
     * so init moves on to the next candidate. A region that cannot be placed is not in
     * supportedRegions, so it falls through as well.
     */
    private fun regionOfNumber(number: String?): String? = try {
        number?.let { phoneUtil.getRegionCodeForNumber(phoneUtil.parse(it, "IN")) }
    } catch (e: NumberParseException) {
        null
    }

    private fun showCountryDialog() {
        val locale = resources.configuration.locales[0]
        // Sorted by country name in the UI locale. labels is built from this same list, so the
        // tapped index "which" maps straight back to its dialing code.
        val countries = phoneUtil.supportedRegions
            .map { Locale("", it).getDisplayCountry(locale) to phoneUtil.getCountryCodeForRegion(it) }
            .sortedBy { it.first }
        val labels = countries.map { "${it.first} (+${it.second})" }.toTypedArray<CharSequence>()
        AlertDialog.Builder(context)
            .setItems(labels) { dialog, which ->
                text = "+" + countries[which].second
                dialog.dismiss()
            }
            .show()
    }
}
