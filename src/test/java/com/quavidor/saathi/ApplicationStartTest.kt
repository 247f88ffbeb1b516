/*
 * Checks that the manifest's launcher activity is SplashActivity, that the splash inflates a
 * layout with progressBar, and that SaathiApplication.instance is the running application.
 */
package com.quavidor.saathi

import android.content.Intent
import com.quavidor.saathi.ui.activity.SplashActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    @Test
    fun launcherActivityShowsSplash() {
        val app = startApp()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Compares class names, since the launch intent names its target only through its
        // component.
        assertTrue(launch.component!!.className == SplashActivity::class.java.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertNotNull(splash.findViewById(R.id.progressBar))
        assertTrue(SaathiApplication.instance === app)
    }
}
