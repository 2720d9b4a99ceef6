// Stand-in for the video site https://movies.example, which can't be had here. It serves, over
// HTTPS on this machine, the two calls the app makes: GET /api/user/follows (the followed shows of
// the user whose session cookie the request carries) and GET /uploads/app/android/latest.json
// (the update manifest). Its data are plain files, read anew for every request, so they may be
// edited while it runs: sessions.properties (session cookie value = user), follows/<user>.json
// (that user's shows: [{"id":…,"title":"…","episodes":…}]) and latest.json.
// Start it with: mvn -B -q test-compile exec:java -Dexec.mainClass=stubs.SiteKt -Dexec.classpathScope=test
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Site {
    private val PASSWORD = "changeit".toCharArray()

    /** Serves [data] on 127.0.0.1:443 with the certificate that build.sh made for movies.example. */
    fun start(data: File): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/site.p12").inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val session = exchange.requestHeaders.getFirst("Cookie")?.split(";")
                ?.map { it.trim().split("=", limit = 2) }?.firstOrNull { it[0] == "session" }?.getOrNull(1)
            val (code, body) = answer(data, exchange.requestURI.path, session)
            println("site: ${exchange.requestMethod} ${exchange.requestURI} session=$session -> $code")
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    private fun answer(data: File, path: String, session: String?): Pair<Int, String> = when (path) {
        "/api/user/follows" -> {
            val users = Properties().apply { File(data, "sessions.properties").reader().use { load(it) } }
            val user = session?.let { users.getProperty(it) }
            val follows = File(data, "follows/$user.json")
            when {
                user == null -> 401 to """{"error":"not signed in"}"""
                follows.isFile -> 200 to """{"list":${follows.readText()}}"""
                else -> 200 to """{"list":[]}"""
            }
        }
        "/uploads/app/android/latest.json" -> File(data, "latest.json").let { if (it.isFile) 200 to it.readText() else 404 to "" }
        else -> 404 to ""
    }
}

/** Serves the folder given as the one argument, stubs/data by default, until stopped. */
fun main(args: Array<String>) {
    Site.start(File(args.firstOrNull() ?: "stubs/data"))
    println("site: https://movies.example on 127.0.0.1:443")
}
