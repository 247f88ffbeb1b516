// Stand-in for Play services Vision (com.google.android.gms.vision.barcode): the parcelable
// barcode a scanner activity returns under the "Barcode" extra; displayValue is the scanned text.
package com.google.android.gms.vision.barcode

import android.os.Parcel
import android.os.Parcelable

class Barcode(val rawValue: String, val displayValue: String = rawValue) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(rawValue)
        dest.writeString(displayValue)
    }

    override fun toString(): String = "Barcode(displayValue=$displayValue)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Barcode> = object : Parcelable.Creator<Barcode> {
            override fun createFromParcel(source: Parcel): Barcode {
                val raw = source.readString() ?: ""
                val display = source.readString() ?: raw
                return Barcode(raw, display)
            }

            override fun newArray(size: Int): Array<Barcode?> = arrayOfNulls(size)
        }
    }
}
