/*
 * Drives the app under Robolectric from the launch intent through three onboarding pages to the
 * scanner and dumps the visible text of each screen. Between steps, waitUntil and settle run the
 * main looper so that answers and fragment changes land before each dump. show walks the view tree
 * depth first and prints only views that are shown.
 */
package com.solvedor.quickpik

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, and no more: starts the server stand-in, points the app's setting at it,
 * launches the launcher activity and takes a first start through onboarding to the scanner,
 * printing what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        TestServer.fresh()
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent is passed to SplashActivity, so the run starts the way a
        // real launch would.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        show("Splash", splash)
        val continueButton = splash.findViewById<TextView>(R.id.continueButton)
        // The continue button starts hidden, and a click made before it shows would do nothing, so
        // the loop waits for it first.
        waitUntil { continueButton.visibility == View.VISIBLE }
        for (page in 1..3) {
            settle()
            // The resumed fragment is the page in view; first throws if none is resumed, which is
            // why settle runs before this line.
            val fragment = splash.supportFragmentManager.fragments.first { it.isResumed }
            show("Onboarding page $page (short ID ${Storage.shortId})", fragment.requireView())
            show("", splash.findViewById<View>(R.id.disclaimer))
            show("", continueButton)
            continueButton.performClick()
        }
        // After the third click the splash finishes. Robolectric records the intent it starts but
        // does not launch it, so the scanner is built by hand from that intent.
        waitUntil { splash.isFinishing }
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, shadowOf(splash).nextStartedActivity)
            .setup().get()
        settle()
        show("Scanner", scanner)
    }

    private fun show(title: String, activity: Activity) = show(title, activity.window.decorView)

    private fun show(title: String, root: View) {
        if (title.isNotEmpty()) println("== $title")
        fun walk(view: View) {
            // A hidden view and all its children are skipped, so the dump matches what a user
            // sees.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) {
                // A view with no id is printed under text1's entry name, because
                // getResourceEntryName throws for NO_ID.
                println("  ${view.resources.getResourceEntryName(view.id.takeIf { it != View.NO_ID } ?: android.R.id.text1)}: ${view.text}")
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
    }
}
