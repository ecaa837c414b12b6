/*
 * Plain stand-in for the web engine (a host program Robolectric does not run): on top of
 * Robolectric's ShadowWebView, loading a page fires the app's client callbacks as a page load does
 * (onPageStarted, progress, onPageFinished), evaluateJavascript answers its callback (no script
 * runs: the answer is "null"; [scripts] lists what the page was given), and saveWebArchive writes a small MHTML file of the page and calls
 * back with its path. A page's HTML is what the site would serve: the start or a test may give it
 * in [pages]; otherwise the page is its URL alone. Registered in robolectric.properties.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WebEngineShadow : ShadowWebView() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url, additionalHttpHeaders)
    }

    @Implementation
    override fun getTitle(): String? =
        pages[url]?.let { Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(it)?.groupValues?.get(1) }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        if (callback != null) main.post { callback.onReceiveValue("null") }
    }

    @Implementation
    fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?) {
        val pageUrl = url
        val target = if (autoname) File(basename, "page-${System.currentTimeMillis()}.mht") else File(basename)
        val saved = try {
            val html = pages[pageUrl] ?: "<html><head><title>${title ?: ""}</title></head><body><p>$pageUrl</p></body></html>"
            target.writeText(
                "From: <Saved by the web engine>\r\nSubject: ${title ?: ""}\r\nSnapshot-Content-Location: $pageUrl\r\n" +
                    "MIME-Version: 1.0\r\nContent-Type: multipart/related; type=\"text/html\"; boundary=\"----page\"\r\n\r\n" +
                    "------page\r\nContent-Type: text/html\r\nContent-Location: $pageUrl\r\n\r\n$html\r\n------page--\r\n"
            )
            target.absolutePath
        } catch (e: Exception) {
            null
        }
        if (callback != null) main.post { callback.onReceiveValue(saved) }
    }

    /** Every script evaluated in this page's WebView, oldest first. */
    val scripts = mutableListOf<String>()

    companion object {
        /** The HTML that the site serves for a URL, as the page under test or the start gives it. */
        val pages = mutableMapOf<String, String>()
    }
}
