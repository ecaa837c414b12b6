/*
 * Stand-in for the site's three servers, which cannot be had here: updates.example (app releases),
 * push.example (the pull fallback of push) and usage-sync.example (usage statistics). One HTTPS
 * server on 127.0.0.1:443 answers the paths the app calls; the JVM that runs the app resolves those
 * names to this machine (-Djdk.net.hosts.file=stubs/hosts) and trusts the certificate that
 * stubs/make-stubs.sh made. Its state lives in files of its data directory (target/stubs/data,
 * fresh from stubs/data at every build), read at each request, so the start and the tests set it:
 *   release.properties   the latest release: each line a field of the update endpoints' answer
 *   files/<name>         GET serves <name> of the data directory (the release APKs)
 *   push-keys.txt        device keys the pull accepts; push-items.txt: post|nid|title|body|url
 *   fail.txt             host/path lines answered with 500
 * and it writes: requests.log (every request), downloads.properties (track-download counts per
 * version_code), usage/<device_uuid>.json (the last usage report of a device, with its cookie).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object SiteServer {
    private val stubsDir = File(System.getProperty("stubs.dir", "target/stubs"))
    val dataDir = File(stubsDir, "data")

    /** Starts the server once per JVM (Robolectric may load this class in several sandboxes). */
    @Synchronized
    fun ensureStarted() {
        if (System.getProperty("stubs.server.running") != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(File(stubsDir, "server.p12")).use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, "text/plain", e.toString()) }
            } finally {
                ex.close()
            }
        }
        server.start()
        System.setProperty("stubs.server.running", "true")
    }

    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.rawPath
        val query = queryOf(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val method = ex.requestMethod
        synchronized(this) {
            File(dataDir, "requests.log").appendText("$method $host${ex.requestURI}\n")
        }
        if (lines("fail.txt").contains("$host$path")) return send(ex, 500, "application/json", """{"code":"failed"}""")
        when (host) {
            "updates.example" -> updates(ex, method, path, query, body)
            "push.example" -> push(ex, method, path, query)
            "usage-sync.example" -> usage(ex, method, path, query, body)
            else -> send(ex, 404, "text/plain", "unknown host")
        }
    }

    private fun updates(ex: HttpExchange, method: String, path: String, query: Map<String, String>, body: String) {
        val releasePaths = listOf("/wp-json/pawyume/v1/app-version", "/wp-json/pawyume/v1/update", "/app-update.json")
        when {
            method == "GET" && (path in releasePaths || (path == "/" && query["pawyume_app_update"] == "1")) -> {
                val release = Properties()
                File(dataDir, "release.properties").reader(Charsets.UTF_8).use { release.load(it) }
                val fields = release.stringPropertyNames().sorted().joinToString(",") { "${json(it)}:${value(release.getProperty(it))}" }
                send(ex, 200, "application/json", "{$fields}")
            }
            method == "GET" && path.startsWith("/files/") -> {
                val file = File(dataDir, path.removePrefix("/files/").substringAfterLast('/'))
                if (!file.isFile) return send(ex, 404, "text/html", "<html><body>Файл не найден</body></html>")
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            method == "POST" && path == "/wp-json/pawyume/v1/track-download" -> {
                val code = Regex("\"version_code\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)
                    ?: return send(ex, 400, "application/json", """{"code":"no_version"}""")
                val count = synchronized(this) {
                    val file = File(dataDir, "downloads.properties")
                    val counts = Properties()
                    if (file.exists()) file.reader().use { counts.load(it) }
                    val n = (counts.getProperty(code)?.toInt() ?: 0) + 1
                    counts.setProperty(code, n.toString())
                    file.writer().use { counts.store(it, null) }
                    n
                }
                send(ex, 200, "application/json", """{"version_code":$code,"downloads":$count}""")
            }
            // Any other page of the site, as WordPress serves it
            else -> send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body><h1>PAWYUME</h1><p>Скачать приложение</p></body></html>")
        }
    }

    private fun push(ex: HttpExchange, method: String, path: String, query: Map<String, String>) {
        if (method != "GET" || path != "/wp-json/paw-push/v1/pull") return send(ex, 404, "application/json", """{"code":"rest_no_route"}""")
        val key = query["key"] ?: ""
        if (key.isBlank() || key !in lines("push-keys.txt")) return send(ex, 401, "application/json", """{"code":"bad_key"}""")
        val after = query["post"]?.toIntOrNull() ?: 0
        val items = lines("push-items.txt").map { it.split('|') }.filter { it.size >= 5 }
        val newest = (items.mapNotNull { it[0].toIntOrNull() } + after).max()
        val fresh = items.filter { (it[0].toIntOrNull() ?: 0) > after }.joinToString(",") {
            """{"nid":${json(it[1])},"title":${json(it[2])},"body":${json(it[3])},"url":${json(it[4])}}"""
        }
        send(ex, 200, "application/json", """{"post":$newest,"items":[$fresh]}""")
    }

    private fun usage(ex: HttpExchange, method: String, path: String, query: Map<String, String>, body: String) {
        val isReport = method == "POST" &&
            (path == "/wp-json/pawyume/v1/user-activity" || (path == "/" && query["pawyume_action"] == "record_time"))
        if (!isReport) return send(ex, 404, "application/json", """{"code":"rest_no_route"}""")
        val device = Regex("\"device_uuid\"\\s*:\\s*\"([A-Za-z0-9-]+)\"").find(body)?.groupValues?.get(1)
            ?: return send(ex, 400, "application/json", """{"code":"no_device"}""")
        val cookie = ex.requestHeaders.getFirst("Cookie") ?: ""
        File(dataDir, "usage").mkdirs()
        File(dataDir, "usage/$device.json").writeText(
            """{"path":${json(ex.requestURI.toString())},"cookie":${json(cookie)},"payload":$body}"""
        )
        send(ex, 200, "application/json", """{"success":true}""")
    }

    private fun lines(name: String): List<String> {
        val file = File(dataDir, name)
        if (!file.exists()) return emptyList()
        return file.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    private fun queryOf(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun value(v: String): String =
        if (v == "true" || v == "false" || v.matches(Regex("-?\\d+"))) v else json(v)

    private fun json(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }

    private fun send(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
