// Stand-in for Play services base (com.google.android.gms.common.api): a parcelable status code,
// sent as the EXTRA_STATUS of the SMS retriever broadcast.
package com.google.android.gms.common.api

import android.os.Parcel
import android.os.Parcelable

class Status(val statusCode: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(statusCode)
    }

    override fun toString(): String = "Status(statusCode=$statusCode)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Status> = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel): Status = Status(source.readInt())

            override fun newArray(size: Int): Array<Status?> = arrayOfNulls(size)
        }
    }
}
