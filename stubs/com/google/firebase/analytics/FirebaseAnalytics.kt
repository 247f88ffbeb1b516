// Stand-in for Firebase Analytics (com.google.firebase.analytics): logs each event and user
// property with android.util.Log and keeps them in memory (events, userProperties, userId) so a
// test can read what the app reported. One instance per application.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections

class FirebaseAnalytics private constructor(private val context: Context) {

    class Event(val name: String, val params: Bundle?) {
        override fun toString(): String = "Event(name=$name, params=$params)"
    }

    private val loggedEvents = Collections.synchronizedList(ArrayList<Event>())
    private val properties = Collections.synchronizedMap(LinkedHashMap<String, String>())

    /** Every event logged so far, oldest first; params are copies taken at logEvent. */
    val events: List<Event>
        get() = synchronized(loggedEvents) { ArrayList(loggedEvents) }

    /** User properties currently set; setting one to null removes it. */
    val userProperties: Map<String, String>
        get() = synchronized(properties) { LinkedHashMap(properties) }

    @Volatile
    var userId: String? = null
        private set

    /**
     * Names are not checked here; Firebase Analytics drops events with invalid or reserved names.
     */
    fun logEvent(name: String, params: Bundle?) {
        val copy = params?.let { Bundle(it) }
        loggedEvents.add(Event(name, copy))
        Log.d(TAG, "Logging event: $name, params: $copy")
    }

    /**
     * Lengths are not checked here, unlike Firebase Analytics.
     */
    fun setUserProperty(name: String, value: String?) {
        if (value == null) {
            properties.remove(name)
        } else {
            properties[name] = value
        }
        Log.d(TAG, "Setting user property: $name = $value")
    }

    fun setUserId(id: String?) {
        userId = id
        Log.d(TAG, "Setting user id: $id")
    }

    companion object {
        private const val TAG = "FA"

        @Volatile
        private var instance: FirebaseAnalytics? = null

        /**
         * Returns the instance of context's application, making a new one when the application
         * changes (as it does between Robolectric tests).
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            val appContext = context.applicationContext ?: context
            synchronized(this) {
                val current = instance
                if (current != null && current.context === appContext) {
                    return current
                }
                val created = FirebaseAnalytics(appContext)
                instance = created
                return created
            }
        }
    }
}
