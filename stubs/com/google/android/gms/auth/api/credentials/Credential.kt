// Stand-in for Play services auth (com.google.android.gms.auth.api.credentials): the parcelable
// credential the hint picker returns; id is the picked phone number, e.g. "+919876543210".
package com.google.android.gms.auth.api.credentials

import android.os.Parcel
import android.os.Parcelable

class Credential(val id: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
    }

    override fun toString(): String = "Credential(id=$id)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Credential> = object : Parcelable.Creator<Credential> {
            override fun createFromParcel(source: Parcel): Credential =
                Credential(source.readString() ?: "")

            override fun newArray(size: Int): Array<Credential?> = arrayOfNulls(size)
        }
    }
}
