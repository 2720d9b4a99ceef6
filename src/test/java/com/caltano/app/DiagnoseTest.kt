package com.caltano.app

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiagnoseTest {
    /** Opens the self-check panel from its link; gives the activity and the panel once its report is in. */
    private fun panel(): Pair<MainActivity, AlertDialog> {
        // launch gives null when no activity takes the intent, and the !! turns that into a
        // failure here.
        val activity = Host.launch(Host.view("caltano://diag"))!!
        // settle waits on the io executors of both FollowWatcher and Diagnose and runs what they
        // posted, so the dialog holds the finished report.
        Host.settle()
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun panelReportsTheSiteManifestAndCopiesTheReport() {
        // Reading the lazy property copies the data and starts serving it before the panel fetches
        // anything.
        Host.site
        val (activity, dialog) = panel()
        // The visible texts are read before the press.
        val shown = Host.texts(dialog.window!!.decorView)
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE)
        val report = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The report is passed as the message, so a failure prints the whole report.
        assertTrue(report, report.contains("拉取结果: HTTP 200 · {\"versionCode\": 11"))
        // This is list membership, so the copied report must equal one whole visible text, not
        // just a piece of one.
        assertTrue(shown.contains(report))
        assertEquals(activity.getString(R.string.diag_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationButtonOpensTheAppsSettingsOrSaysItCant() {
        // With activity checking on, an intent that resolves to nothing cannot start, which gives
        // the failure case below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val (activity, dialog) = panel()
        Host.press(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.diag_notify_fail), ShadowToast.getTextOfLatestToast())

        val settings = ComponentName("com.android.settings", "Settings")
        shadowOf(activity.packageManager).addActivityIfNotPresent(settings)
        // The DEFAULT category is needed because implicit activity starts only match filters that
        // declare it.
        shadowOf(activity.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // A fresh launch builds a new panel after the settings activity is registered.
        val (again, panel) = panel()
        Host.press(panel, AlertDialog.BUTTON_NEUTRAL)
        val opened = shadowOf(again).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("com.caltano.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
