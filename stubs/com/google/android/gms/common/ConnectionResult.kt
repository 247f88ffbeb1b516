// Stand-in for Play services base (com.google.android.gms.common): why a GoogleApiClient could not
// connect, as an error code.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)
