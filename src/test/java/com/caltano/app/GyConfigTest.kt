/*
 * Pins one case each of GyConfig's rules for internal links, links in shared text and app-scheme
 * links.
 */
package com.caltano.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GyConfigTest {
    @Test
    fun linkRules() {
        // A subdomain of the site counts as internal.
        assertTrue(GyConfig.isInternal(Uri.parse("https://m.movies.example/movie/1")))
        // A host that merely ends in the site's name does not count as internal.
        assertFalse(GyConfig.isInternal(Uri.parse("https://xmovies.example/movie/1")))
        assertFalse(GyConfig.isInternal(Uri.parse("ftp://movies.example/movie/1")))
        // The first internal link wins, even when a foreign link comes before it in the text.
        assertEquals("/movie/3", GyConfig.pathFromSharedText("https://evil.example/movie/9 https://movies.example/movie/3"))
        // play without an id maps to no page, and neither does an unknown host.
        assertNull(GyConfig.pathFromAppUri(Uri.parse("caltano://play")))
        assertNull(GyConfig.pathFromAppUri(Uri.parse("caltano://nope/1")))
    }
}
