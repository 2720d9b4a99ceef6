/*
 * Builds a plain-text environment report for the app and shows it in a copyable dialog. `show`
 * opens the dialog with placeholder text first. It then runs `report` on a private background
 * thread, because the update probe does blocking network I/O. The finished text goes both into the
 * dialog's `TextView` and into an `AtomicReference` that the copy button reads. `report` calls the
 * private probe helpers in a fixed order, and each section appends lines to one `StringBuilder`.
 */
package com.caltano.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * 环境自检面板：把设备、WebView、快捷方式、通知、更新源等信息摊开，
 * 可一键复制。
 */
object Diagnose {

    /**
     * A single thread, so reports from repeated `show` calls run one after another rather than in
     * parallel.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Every risky lookup is wrapped so that a failure prints a placeholder such as `?`, `-1` or
     * `false` instead of aborting the whole report.
     */
    fun report(context: Context): String {
        val pm: PackageManager = context.packageManager
        val sb = StringBuilder()
        sb.append("== 光影影视安卓壳 环境自检 ==\n")
        sb.append("时间: ").append(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        ).append("\n")
        sb.append("壳版本: ").append(BuildConfig.VERSION_NAME)
            .append(" (").append(BuildConfig.VERSION_CODE).append(")\n\n")

        sb.append("-- 设备 --\n")
        sb.append("厂商/品牌: ").append(Build.MANUFACTURER).append(" / ").append(Build.BRAND).append("\n")
        sb.append("型号: ").append(Build.MODEL).append("\n")
        sb.append("系统: Android ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        sb.append("Build.DISPLAY: ").append(Build.DISPLAY).append("\n")
        sb.append("指纹: ").append(Build.FINGERPRINT).append("\n\n")

        sb.append("-- WebView --\n")
        // `getDefaultUserAgent` can throw when no usable WebView is installed, so the line then
        // reads `?`.
        sb.append("默认 UA: ").append(runCatching { WebSettings.getDefaultUserAgent(context) }.getOrDefault("?")).append("\n")
        sb.append("Chrome 版本: ").append(chromeVersion(context)).append("\n\n")

        sb.append("-- 桌面快捷方式 --\n")
        // `ShortcutManager` exists only from API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val sm = context.getSystemService(ShortcutManager::class.java)
            // `getOrDefault(-1)` applies only when the call throws; a null manager yields the text
            // `null`, not `-1`.
            sb.append("上限: ").append(runCatching { sm?.maxShortcutCountPerActivity }.getOrDefault(-1)).append("\n")
            sb.append("静态: ").append(runCatching { sm?.manifestShortcuts?.size }.getOrDefault(-1)).append("\n")
            sb.append("动态: ").append(runCatching { sm?.dynamicShortcuts?.size }.getOrDefault(-1)).append("\n")
            sb.append("（兼容层里通常不显示，但这里的数字能告诉我是「系统没给画」还是「我们没设上」）\n")
        } else {
            sb.append("系统版本低于 7.1，不支持\n")
        }

        sb.append("\n-- 通知 --\n")
        sb.append("通知开关: ").append(runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(false)).append("\n")
        sb.append("POST_NOTIFICATIONS: ")
            .append(permission(context, Manifest.permission.POST_NOTIFICATIONS)).append("\n")
        sb.append("我们请求过权限: ")
            .append(context.getSharedPreferences("gy_notif", Context.MODE_PRIVATE).getBoolean("asked", false)).append("\n")
        sb.append("（通知被关时：前台服务照跑，但通知栏的播放控制不会显示）\n")

        sb.append("\n-- 其它能力 --\n")
        sb.append("画中画声明: ").append(pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)).append("\n")
        sb.append("安装未知应用: ").append(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching { pm.canRequestPackageInstalls() }.getOrDefault(false) else true
        ).append("\n")
        sb.append("能解析 APK 安装器: ").append(canResolveInstaller(context)).append("\n")
        sb.append("DownloadManager: ").append(context.getSystemService(Context.DOWNLOAD_SERVICE) != null).append("\n")
        sb.append("外部私有目录: ").append(context.getExternalFilesDir(null) != null).append("\n")
        sb.append("网络: ").append(online(context)).append("\n")

        sb.append("\n-- 更新源 --\n")
        sb.append("清单地址: ").append(GyConfig.UPDATE_MANIFEST).append("\n")
        sb.append("拉取结果: ").append(probeManifest(context)).append("\n")
        sb.append("本机 versionCode: ").append(BuildConfig.VERSION_CODE).append("\n")
        return sb.toString()
    }

    private fun chromeVersion(ctx: Context): String {
        val ua = runCatching { WebSettings.getDefaultUserAgent(ctx) }.getOrDefault("")
        // Takes the digits and dots after `Chrome/`; for example, `Chrome/1.2.3 Mobile` gives
        // `1.2.3`. A missing or unmatched user agent gives the fallback text.
        return Regex("Chrome/([0-9.]+)").find(ua)?.groupValues?.get(1) ?: "未知"
    }

    private fun permission(ctx: Context, name: String): String {
        // Returns the string `true` or `false` for whether the permission is granted.
        return (ctx.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED).toString()
    }

    private fun canResolveInstaller(ctx: Context): Boolean {
        // 只问“能不能找到人装”，不真发出去。
        val probe = Intent(Intent.ACTION_VIEW).apply {
            // The URI is never opened; it only gives the intent the APK MIME type, so the resolver
            // can say whether any installer activity would accept it.
            setDataAndType(Uri.parse("content://com.caltano.app.fileprovider/probe.apk"),
                "application/vnd.android.package-archive")
        }
        // `MATCH_DEFAULT_ONLY` limits the search to activities that an implicit `startActivity`
        // could actually launch.
        return ctx.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY) != null
    }

    private fun online(ctx: Context): Boolean {
        // A missing service or no active network both count as offline.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 拉一次更新清单（带防缓存时间戳），把状态码和开头内容摊出来。
     */
    private fun probeManifest(ctx: Context): String {
        return try {
            // The current milliseconds go into the query string, so each probe asks for a fresh
            // copy past caches.
            val conn = (URL(GyConfig.UPDATE_MANIFEST + "?t=" + System.currentTimeMillis())
                .openConnection() as HttpURLConnection).apply {
                // Caps both connecting and reading at 6 seconds, so the background thread does not
                // hang indefinitely.
                connectTimeout = 6000; readTimeout = 6000
                // 带上 WebView 里的登录 cookie
                val cookie = CookieManager.getInstance().getCookie(GyConfig.SITE_URL)
                    ?.takeIf { it.isNotEmpty() }
                if (cookie != null) setRequestProperty("Cookie", cookie)
            }
            // Reading `responseCode` is what actually sends the request.
            val code = conn.responseCode
            val body = if (code == 200) {
                // The whole body is read, then cut to its first 200 characters for the preview.
                conn.inputStream.bufferedReader().use { it.readText() }.take(200)
            } else ""
            conn.disconnect()
            // Newlines are flattened so the preview stays on the single report line.
            if (code == 200) "HTTP 200 · ${body.replace("\n", " ")}" else "HTTP $code"
        } catch (e: Exception) {
            "失败: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Must be called on the UI thread, since it builds views and shows the dialog directly.
     */
    fun show(activity: Activity) {
        val tv = TextView(activity).apply {
            text = activity.getString(R.string.diag_running)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(36, 24, 36, 24)
        }
        val scroll = ScrollView(activity).apply { addView(tv) }

        // 报告在后台算完后写进这里，复制按钮从这里取。
        val reportRef = AtomicReference("")

        // The copy listener reads `reportRef` when clicked, so it copies nothing while the report
        // is still being built.
        val dlg = AlertDialog.Builder(activity)
            .setTitle(R.string.diag_title)
            .setView(scroll)
            .setPositiveButton(R.string.diag_copy) { _, _ ->
                val text = reportRef.get()
                // An empty reference means the background work has not finished yet.
                if (text.isNotEmpty()) {
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("gy-diag", text))
                    Toast.makeText(activity, R.string.diag_copied, Toast.LENGTH_LONG).show()
                }
            }
            .setNeutralButton(R.string.diag_notify) { _, _ ->
                openNotificationSettings(activity)
            }
            .setNegativeButton(R.string.diag_close, null)
            .create()
        dlg.show()

        io.execute {
            // Any exception becomes report text, so `reportRef` always ends up non-empty.
            val text = try { report(activity) } catch (e: Exception) { "自检本身出错了: $e" }
            reportRef.set(text)
            // View updates must run on the main thread.
            activity.runOnUiThread {
                tv.text = text
                // By now the user may have closed the dialog or the activity may be finishing, so
                // this button access is guarded.
                if (!activity.isFinishing) runCatching { dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true }
            }
        }
    }

    /** 跳到本应用的通知设置页（旧系统跳应用详情页）。 */
    fun openNotificationSettings(activity: Activity) {
        // From API 26 the app's own notification page takes the package as an extra. Older systems
        // get the app details page, addressed by a `package:` URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + activity.packageName))
        }
        // Some systems have no activity for these settings actions, so a failed launch shows a
        // toast instead of crashing.
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, R.string.diag_notify_fail, Toast.LENGTH_LONG).show()
        }
    }
}
