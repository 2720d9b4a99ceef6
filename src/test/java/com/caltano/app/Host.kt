package com.caltano.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Site

/** Android's part around the app, for Start and the tests: start a screen, let work finish, read the screen. */
object Host {
    val LAUNCHER: Intent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** A link opened from a browser or another app. */
    fun view(link: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)

    /** Text that another app shares. */
    fun send(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** The site's stand-in, started once for the tests, serving a copy of stubs/data that they edit. */
    val site: File by lazy {
        // A temp copy lets tests edit the data without touching stubs/data. Lazy, so the server
        // starts once per JVM.
        Files.createTempDirectory("site").toFile().also { File("stubs/data").copyRecursively(it, true); Site.start(it) }
    }

    /** Creates the activity that the manifest picks for the intent, or null when none takes it. */
    fun launch(intent: Intent = LAUNCHER): MainActivity? {
        // Resolving through the manifest means a link the manifest doesn't accept gives null, as
        // on a device.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0) ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.activityInfo.name) as Class<MainActivity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits for the app's background threads, then runs what they posted to the main thread. */
    fun settle() = repeat(2) {
        for (owner in listOf(FollowWatcher, Diagnose)) {
            // Reads the private static field named io by reflection, so renaming it breaks this.
            // The empty task waits for earlier ones only if io runs them in order.
            val io = owner.javaClass.getDeclaredField("io").apply { isAccessible = true }.get(null)
            (io as ExecutorService).submit {}.get()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a dialog's button and runs what the tap posted. */
    fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun page(activity: MainActivity): String? = shadowOf(activity.requireViewById<WebView>(R.id.web)).lastLoadedUrl

    /** The texts that a person sees in a view tree. */
    fun texts(view: View): List<String> = when {
        // Hidden views are skipped, so hidden dialog buttons and panels add no text.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Recurses into extras that are intents, such as a chooser's EXTRA_INTENT.
     */
    fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.dataString).joinToString(" ") +
        (intent.extras?.let { extras ->
            extras.keySet().joinToString(", ", " {", "}") { key ->
                @Suppress("DEPRECATION") val value = extras.get(key)
                "$key=" + if (value is Intent) describe(value) else value
            }
        } ?: "")
}
