/*
 * Shows the site inside one WebView and turns incoming intents and in-page app-scheme links into
 * site paths. onCreate sets up the WebView, then loads the page for the launch intent, and only
 * after that runs FollowWatcher.check. pathFrom handles the launch intent and the WebView client
 * handles in-page clicks, and both hand app-scheme links to appPath. appPath either gives a path
 * or runs a command and gives null. openInApp is the one place that loads a page, and it always
 * prefixes SITE_URL.
 */
package com.caltano.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** 壳的唯一页面：一个 WebView 装着站点。 */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This must be set before openInApp runs, because reading a lateinit property that is
        // still unset throws.
        web = requireViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        // The tag is added to the default string, not put in its place.
        web.settings.userAgentString = web.settings.userAgentString + " " + GyConfig.UA_TAG
        web.webViewClient = object : WebViewClient() {
            // caltano:// 链接由壳处理，不当网页加载
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load ordinary links itself.
                if (!GyConfig.isAppUri(request.url)) return false
                // Commands give null, so nothing loads, but returning true still keeps the
                // app-scheme link out of the WebView.
                appPath(request.url)?.let(::openInApp)
                return true
            }
        }
        // No usable path becomes "", so SITE_URL alone is loaded, which is the home page.
        openInApp(pathFrom(intent) ?: "")
        FollowWatcher.check(this)
    }

    /** 外部链接、分享来的文字 → 站内地址；对应不上的给 null（打开首页）。 */
    private fun pathFrom(intent: Intent): String? {
        // Shared text is checked first, so a send intent never reaches the link rules below.
        if (intent.action == Intent.ACTION_SEND)
            return intent.getStringExtra(Intent.EXTRA_TEXT)?.let(GyConfig::pathFromSharedText)
        val uri = intent.data ?: return null
        return when {
            GyConfig.isAppUri(uri) -> appPath(uri)
            // The encoded forms are kept, so escapes survive: "/search?q=a%26b&p=2" comes out
            // unchanged.
            GyConfig.isInternal(uri) -> uri.encodedPath + (uri.encodedQuery?.let { "?$it" } ?: "")
            else -> null
        }
    }

    /** caltano:// 深链：对应页面的给出站内地址，其余的 host 是命令。 */
    private fun appPath(uri: Uri): String? {
        GyConfig.pathFromAppUri(uri)?.let { return it }
        when (uri.host?.lowercase()) {
            "diag" -> Diagnose.show(this)
            "share" -> FollowWatcher.share(this)
            else -> Toast.makeText(this, R.string.cmd_unknown, Toast.LENGTH_SHORT).show()
        }
        // Commands give null so the caller loads no page.
        return null
    }

    /** 在本页的 WebView 里打开站内地址，如 "/movie/12"。 */
    fun openInApp(path: String) {
        web.loadUrl(GyConfig.SITE_URL + path)
    }
}
