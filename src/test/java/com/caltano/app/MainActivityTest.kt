package com.caltano.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensTheHomePageAndOpenInAppAPath() {
        val activity = Host.launch()!!
        assertEquals(GyConfig.SITE_URL, Host.page(activity))
        activity.openInApp("/movie/12")
        assertEquals("https://movies.example/movie/12", Host.page(activity))
    }
}
