/*
 * Tests how MainActivity turns launches and in-page links into loaded pages, reading the WebView's
 * last loaded URL through its Robolectric shadow. Launcher, view and send intents are each checked
 * against the expected path. In-page links go straight to the client's shouldOverrideUrlLoading.
 */
package com.caltano.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensTheHomePageAndOpenInAppAPath() {
        val activity = Host.launch()!!
        // The launcher carries no data, so pathFrom gives null, that becomes "", and SITE_URL
        // alone is loaded.
        assertEquals(GyConfig.SITE_URL, Host.page(activity))
        activity.openInApp("/movie/12")
        assertEquals("https://movies.example/movie/12", Host.page(activity))
    }

    @Test
    fun linksAndSharedTextOpenTheirPage() {
        // Each intent maps to the path expected after SITE_URL. The query escape stays encoded,
        // words around a shared link are dropped, the bare "movie/12" gains a leading slash, and
        // text with no link gives "", the home page.
        val cases = mapOf(
            Host.view("caltano://play/123-1") to "/play/123-1",
            Host.view("https://movies.example/search?q=a%26b&p=2") to "/search?q=a%26b&p=2",
            Host.send("看这个 https://movies.example/movie/7?from=wx 好看") to "/movie/7?from=wx",
            Host.send("see movie/12") to "/movie/12",
            Host.send("nothing here") to "",
        )
        // Each case launches a new activity.
        for ((intent, path) in cases) assertEquals(GyConfig.SITE_URL + path, Host.page(Host.launch(intent)!!))
    }

    @Test
    fun appLinksThatAPageOpensAreNeverLoadedAndUnknownCommandsSaySo() {
        val activity = Host.launch()!!
        val web = activity.requireViewById<WebView>(R.id.web)
        val client = shadowOf(web).webViewClient
        // WebResourceRequest is an interface. The proxy answers every call with the link, which
        // works because the client reads only request.url.
        fun opens(link: String) = client.shouldOverrideUrlLoading(web, Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(link) } as WebResourceRequest)

        // false means the WebView loads the site link itself.
        assertFalse(opens("https://movies.example/hall"))
        // An unknown command is still consumed (true) and only shows a toast.
        assertTrue(opens("caltano://nope"))
        assertEquals(activity.getString(R.string.cmd_unknown), ShadowToast.getTextOfLatestToast())
        // The page is unchanged, since the command loaded nothing.
        assertEquals(GyConfig.SITE_URL, Host.page(activity))
        assertTrue(opens("caltano://ranking"))
        // ranking names a page, so it loads inside the app.
        assertEquals("https://movies.example/ranking", Host.page(activity))
    }
}
