package com.caltano.app

import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README), not a test: runs MainActivity under Robolectric for the intent given
 * as -Dview=<link> or -Dsend=<shared text> (neither: the launcher), signed in on the site with
 * -Dcookie=<cookie>, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Set before launch, so the start-time follow check sends the cookie.
        System.getProperty("cookie")?.let { CookieManager.getInstance().setCookie(GyConfig.SITE_URL, it) }
        // view wins over send; with neither, the launcher intent is used.
        val intent = System.getProperty("view")?.let(Host::view) ?: System.getProperty("send")?.let(Host::send) ?: Host.LAUNCHER
        val activity = Host.launch(intent) ?: return println("no screen takes ${Host.describe(intent)}")
        Host.settle()
        println("page: " + Host.page(activity))
        // The latest dialog may already be dismissed; only a showing one is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.let { println("dialog: " + Host.texts(it.window!!.decorView).joinToString("\n  ", "\n  ")) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Drains every started activity in order until none is left.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("opens: " + Host.describe(it)) }
    }
}
