/*
 * Drives the followed-show reminder across several app starts. The user's follow list is written
 * as the file the site serves, and the watcher's state is read from its shared preferences.
 * start() launches the app, settles the background check and returns only a dialog that this start
 * showed. Each test edits the list or the stored day between starts and checks when a reminder
 * appears, what it lists, and that a refused check stores nothing.
 */
package com.caltano.app

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FollowWatcherTest {
    /**
     * This is a getter, so each read fetches the preferences again. The name must match the file
     * the watcher writes.
     */
    private val stored get() = RuntimeEnvironment.getApplication().getSharedPreferences("gy_follow_watch", Context.MODE_PRIVATE)

    /** The signed-in user's shows on the site, as id to episodes. */
    private fun follows(vararg shows: Pair<Int, Int>) = File(Host.site, "follows/alice.json")
        .writeText(shows.joinToString(",", "[", "]") { (id, episodes) -> """{"id":$id,"title":"show$id","episodes":$episodes}""" })

    /**
     * A last-reminder day in the past makes the next start count as a new day. commit() writes at
     * once, so that start sees the change.
     */
    private fun dayPasses() = stored.edit().putString("last_notify_day", "2000-01-01").commit()

    /** Starts the app; gives the activity and the dialog that this start showed, if any. */
    private fun start(): Pair<MainActivity, AlertDialog?> {
        // Dialogs shown by earlier starts are counted first, so only this start's dialog is taken.
        val before = ShadowDialog.getShownDialogs().size
        val activity = Host.launch()!!
        Host.settle()
        return activity to ShadowDialog.getShownDialogs().drop(before).firstOrNull() as AlertDialog?
    }

    private fun message(dialog: AlertDialog?) = dialog!!.requireViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Runs before each test; the site reads the session from this cookie and answers 401 without
     * it.
     */
    @Before
    fun signIn() = CookieManager.getInstance().setCookie(GyConfig.SITE_URL, "session=demo")

    @Test
    fun remindsOfNewEpisodesOnALaterStartSameDayAndGoesToTheShow() {
        follows(12 to 3, 34 to 5)
        // The first start only sees the list and reminds of nothing.
        assertNull(start().second)
        dayPasses()
        // Unchanged counts give no reminder, even on a new day.
        assertNull(start().second)
        follows(12 to 3, 34 to 6)
        // show34 went from 5 to 6, so even this start on the same day reminds.
        val (activity, dialog) = start()
        assertEquals(activity.getString(R.string.follow_title), Host.texts(dialog!!.window!!.decorView).first())
        assertEquals("· show34", message(dialog))
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the show's page, SITE_URL plus "/movie/34".
        assertEquals("https://movies.example/movie/34", Host.page(activity))
    }

    @Test
    fun listsThreeLeavesNewShowsOutAndRemindsOnceADayOfAllUpdates() {
        follows(1 to 1, 2 to 1, 3 to 1, 4 to 1)
        start()
        follows(1 to 2, 2 to 2, 3 to 2, 4 to 2, 5 to 9)
        dayPasses()
        // Five shows exist: four have new episodes and show5 is new, so it is left out. Three are
        // listed, then a line counting all 4.
        assertEquals("· show1\n· show2\n· show3\n等 4 部", message(start().second))
        follows(1 to 3, 2 to 2, 3 to 2, 4 to 2, 5 to 10)
        // There has already been a reminder today, so none shows, and the stored counts stay as
        // they were.
        assertNull(start().second)
        dayPasses()
        // Since the last reminder only show1 (2 to 3) and show5 (9 to 10) changed. show5's count
        // was recorded then, though it was not listed.
        assertEquals("· show1\n· show5", message(start().second))
    }

    @Test
    fun aRefusedCheckChangesNothingStored() {
        follows(12 to 3)
        start()
        follows(12 to 4)
        dayPasses()
        val before = stored.all
        CookieManager.getInstance().removeAllCookies(null)
        assertNull(start().second)
        // The stored map after the refused check equals the map from before it.
        assertEquals(before, stored.all)
        signIn()
        // Nothing was stored, so the same pending change still reminds once the user is signed in
        // again.
        assertNotNull(start().second)
    }

    @Test
    fun shareLinkOffersTheSiteThroughAChooser() {
        val activity = Host.launch(Host.view("caltano://share"))!!
        // The share command runs straight from onCreate, so no settle is needed before reading the
        // started activity.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(GyConfig.SITE_URL))
    }
}
