package com.caltano.app

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** 壳的唯一页面：一个 WebView 装着站点。 */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = requireViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.userAgentString = web.settings.userAgentString + " " + GyConfig.UA_TAG
        openInApp("")
        FollowWatcher.check(this)
    }

    /** 在本页的 WebView 里打开站内地址，如 "/movie/12"。 */
    fun openInApp(path: String) {
        web.loadUrl(GyConfig.SITE_URL + path)
    }
}
