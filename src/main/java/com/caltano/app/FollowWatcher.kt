/*
 * Polls the site's follows endpoint on a background thread, compares each followed title's episode
 * count with the count stored by the previous poll, and shows at most one reminder dialog per
 * calendar day listing titles whose count rose. Counts live in private SharedPreferences under
 * KEY_BASE plus the movie id, next to the last reminder day. One editor gathers every write and is
 * applied only on the no-update path or right after the dialog is shown. The WebView cookie for
 * the site is forwarded with the request, and sharing the site link is a separate synchronous
 * helper.
 */
package com.caltano.app

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

object FollowWatcher {
    private const val TAG = "GyFollow"
    private const val PREF = "gy_follow_watch"
    private const val KEY_DAY = "last_notify_day"
    private const val KEY_BASE = "ep_"

    /**
     * A single worker thread, so overlapping check calls run one after another instead of
     * interleaving their reads and writes of the stored counts.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Returns at once; network, parsing and preference work run on io, and only the dialog is
     * posted to the UI thread. A non-200 reply or a body without a list array ends the check
     * before anything is stored.
     */
    fun check(activity: Activity) {
        io.execute {
            try {
                val conn = URL(GyConfig.SITE_URL + "/api/user/follows").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Accept", "application/json")
                val cookie = CookieManager.getInstance().getCookie(GyConfig.SITE_URL)
                if (!cookie.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookie)
                if (conn.responseCode != 200) { conn.disconnect(); return@execute }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(body)
                val list = json.optJSONArray("list") ?: return@execute

                val sp = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE)
                // Only the calendar day is kept, so two checks on the same day produce an equal
                // string for the comparison below.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                // The notify day is written on the first run ("") and on each reminder, so its
                // absence means this is the first run.
                val firstRun = !sp.contains(KEY_DAY)

                val updated = ArrayList<Pair<Int, String>>() // movieId, title
                val edit = sp.edit()
                for (i in 0 until list.length()) {
                    val o = list.optJSONObject(i) ?: continue
                    val movieId = o.optInt("id")
                    val title = o.optString("title")
                    val eps = o.optInt("episodes", 0)
                    // Entries without a positive id are skipped and get no stored count.
                    if (movieId <= 0) continue
                    // A title with no stored count reads -1 and is only recorded, never reported.
                    // For example, stored 10 and now 12 is reported, while stored 12 and now 12 is
                    // not. A missing episodes field counts as 0.
                    val prev = sp.getInt(KEY_BASE + movieId, -1)
                    if (prev >= 0 && eps > prev) updated.add(movieId to title)
                    // The counts are saved only when nothing is to be reported or the dialog shows,
                    // so updates that no dialog showed are reported on a later run.
                    edit.putInt(KEY_BASE + movieId, eps)
                }

                // 首次只建基线；之后每天最多提示一次
                if (firstRun || updated.isEmpty()) {
                    if (firstRun) edit.putString(KEY_DAY, "")
                    edit.apply()
                    Log.i(TAG, if (firstRun) "首轮只建基线" else "没有更新")
                    return@execute
                }
                // After today's reminder, a later same-day check returns before applying, so the
                // new counts stay unsaved and these titles are offered again on a later day.
                if (sp.getString(KEY_DAY, "") == today) { Log.i(TAG, "今天已经提醒过了"); return@execute }

                // Lists at most three titles; with five updates, three lines are shown and then "等
                // 5 部" with the full count. The final trim drops the trailing newline.
                val limited = updated.take(3)
                activity.runOnUiThread {
                    // A finishing activity cannot host a dialog.
                    if (activity.isFinishing) return@runOnUiThread
                    val msg = StringBuilder()
                    for ((_, title) in limited) { msg.append("· ").append(title).append("\n") }
                    if (updated.size > limited.size) msg.append("等 ").append(updated.size).append(" 部")
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.follow_title)
                        .setMessage(msg.toString().trim())
                        .setPositiveButton(R.string.follow_go) { _, _ ->
                            val firstId = limited.firstOrNull()?.first
                            // Opens only the first listed title, and only when the host is
                            // MainActivity; otherwise the button just closes the dialog.
                            if (firstId != null && activity is MainActivity)
                                activity.openInApp("/movie/$firstId")
                        }
                        .setNegativeButton(R.string.follow_later, null)
                        .show()
                    // The day and counts are recorded only after the dialog is shown, so a skipped
                    // dialog does not use up today's reminder or the updates.
                    edit.putString(KEY_DAY, today).apply()
                }
            } catch (e: Exception) {
                Log.i(TAG, "追更检查失败：${e.message}")
            }
        }
    }

    /**
     * Offers the site address through the system share chooser, using share_text formatted with
     * SITE_URL. Any exception from starting it is logged, not thrown.
     */
    fun share(activity: Activity) {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, GyConfig.SITE_URL))
            }
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)))
        } catch (e: Exception) {
            Log.w(TAG, "分享失败", e)
        }
    }
}
