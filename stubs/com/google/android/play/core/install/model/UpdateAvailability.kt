// Stand-in for Play Core in-app updates (com.google.android.play.core.install.model): whether the
// store has a newer version of the app.
package com.google.android.play.core.install.model

object UpdateAvailability {
    const val UNKNOWN = 0
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
}
