// Stand-in for Play services base (com.google.android.gms.common.api): names an API a
// GoogleApiClient is built with, such as Auth.CREDENTIALS_API.
package com.google.android.gms.common.api

class Api(val name: String)
