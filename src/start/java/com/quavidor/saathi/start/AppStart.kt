package com.quavidor.saathi.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.FacebookSdk
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import webservice.SaathiWebService
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: plays the host's part under Robolectric. It starts the web-service stand-in on
 * loopback, points the API setting at it, launches the manifest's launcher activity as Android
 * would, and follows each screen the app opens, printing the activity and its visible texts,
 * until the app waits for the user.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // Printed so the run shows which server the app talks to.
        println("web service stand-in: " + SaathiWebService.startAndPoint())
        val app = RuntimeEnvironment.getApplication()
        // Done by the SDK's init provider on a device; Robolectric starts no providers.
        FacebookSdk.sdkInitialize(app)
        // The manifest's launcher activity, started the way a device would start it.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shownDialog: Dialog? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start and resume, then makes the window visible.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("\n== ${type.simpleName} ==")
            printTexts(activity.window.decorView)
            intent = null
            // Let the app work (network on its own threads, delayed posts on the main looper)
            // until it opens another screen or has nothing left to do but wait for the user.
            var quiet = 0
            // Each round sleeps 50 ms of real time and runs 100 ms of looper time. The wait ends
            // after 40 quiet rounds in a row, about 2 s real and 4 s of looper time, and any busy
            // round restarts the count.
            while (intent == null && quiet < 40) {
                Thread.sleep(50)
                val looper = shadowOf(Looper.getMainLooper())
                // Checked before idleFor, so work that this round runs counts as busy.
                val busy = !looper.isIdle || looper.nextScheduledTaskTime != Duration.ZERO
                looper.idleFor(Duration.ofMillis(100))
                intent = shadowOf(activity).nextStartedActivity
                val dialog = ShadowDialog.getLatestDialog()
                // A dialog is printed only once, when it first shows.
                if (dialog != null && dialog !== shownDialog && dialog.isShowing) {
                    shownDialog = dialog
                    println("-- dialog --")
                    printTexts(dialog.window!!.decorView)
                }
                quiet = if (busy) 0 else quiet + 1
            }
            // An intent with no component, such as a browser view, leaves the app. It is reported
            // but not followed.
            if (intent != null && intent.component == null) {
                println("-> outside the app: $intent")
                intent = null
            }
        }
        println("\n(waiting for the user)")
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped, as are blank texts.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Running through JUnitCore lets this start as a plain main with the Robolectric
            // runner. Any failure exits with 1.
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            SaathiWebService.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
