package com.caltano.app

import android.net.Uri

/** 站点地址，以及“链接/深链 → 站内地址”的解析。 */
object GyConfig {
    const val SITE_URL = "https://movies.example"
    /**
     * Parsed once; if parsing fails it is empty, and isSiteHost then matches no host.
     */
    val SITE_HOST: String = runCatching { Uri.parse(SITE_URL).host ?: "" }.getOrDefault("")

    const val LEGACY_IP_HOST = "203.0.113.10"

    const val UA_TAG = "CaltanoAndroid/${BuildConfig.VERSION_NAME}"

    const val UPDATE_MANIFEST = "$SITE_URL/uploads/app/android/latest.json"

    fun isSiteHost(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        if (host.equals(SITE_HOST, ignoreCase = true)) return true
        return SITE_HOST.isNotEmpty() &&
            host.lowercase().endsWith(".${SITE_HOST.lowercase()}")
    }

    fun isInternal(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        return isSiteHost(uri.host)
    }

    /** 在其它 App 分享来的纯文本里找出本站链接/路径。 */
    private val URL_IN_TEXT = Regex("https?://[^\\s\"'<>）)】]+")
    /**
     * Fallback for text with no site link: a section word, a slash and a slug of letters, digits,
     * underscore or hyphen, found anywhere in the text.
     */
    private val SITE_PATH_IN_TEXT = Regex("(?:movie|play|type|topic|person|era)/[0-9A-Za-z_\\-]+")

    fun pathFromSharedText(text: String): String? {
        for (m in URL_IN_TEXT.findAll(text)) {
            val uri = runCatching { Uri.parse(m.value) }.getOrNull() ?: continue
            if (!isInternal(uri)) continue
            val p = uri.encodedPath ?: continue
            val q = uri.encodedQuery?.let { if (it.isNotEmpty()) "?$it" else "" } ?: ""
            return p + q
        }
        // For example, "watch movie/42 now" yields "/movie/42".
        SITE_PATH_IN_TEXT.find(text)?.let { return "/${it.value}" }
        return null
    }

    /** caltano:// 深链 → appPath。 */
    fun isAppUri(uri: Uri): Boolean = "caltano".equals(uri.scheme, ignoreCase = true)

    fun pathFromAppUri(uri: Uri): String? {
        if (!"caltano".equals(uri.scheme, ignoreCase = true)) return null
        val host = uri.host?.lowercase() ?: return null
        val path = uri.encodedPath ?: ""
        return when (host) {
            "play" -> if (path.length > 1) "/play$path" else null // caltano://play/123-1
            "search" -> "/search"
            "hall" -> "/hall"
            "ranking" -> "/ranking"
            else -> null
        }
    }
}
