/*
 * Drives MainActivity through Robolectric to check what reaches the WebView when text or an image
 * is shared into the app, when the app starts without a network, and when the user presses back or
 * pulls to refresh. Each test starts an activity from an intent and lets Host time run. It then
 * reads the loaded URL, the texts on screen, the scripts the engine ran, or the WebView's shadow
 * counters. Every offline case calls Host.setOnline(false) before start. A test that starts a
 * second activity destroys the first through controller beforehand.
 */
package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.ui.CustomSwipeRefreshLayout
import com.example.util.OfflineSiteManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** Jobs 4, 5 and 9: sharing into the app, the offline start, back and pull-to-refresh. */
class ShareOfflineTest : AppTest() {

    /**
     * Builds a bare ACTION_SEND intent with only a MIME type; callers add the extras, so the type
     * decides whether the text path or the image path runs.
     */
    private fun share(type: String) = Intent(Intent.ACTION_SEND).setType(type)

    @Test
    fun sharedTextAndImageOpenThePublishPage() {
        // The text carries spaces at both ends, and the share_text check below expects them
        // trimmed.
        val text = start(share("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Мой арт").putExtra(Intent.EXTRA_TEXT, " Смотрите https://site.example/a "))
        val page = Uri.parse(loadedUrl(text))
        // Clearing the query leaves the base publish address, so it can be compared apart from the
        // parameters checked next.
        assertEquals("https://share-portal.example/publish/", page.buildUpon().clearQuery().build().toString())
        assertEquals("Мой арт", page.getQueryParameter("share_title"))
        assertEquals("Смотрите https://site.example/a", page.getQueryParameter("share_text"))
        // _s must be present and parse as a number above zero; its exact value is not pinned.
        assertTrue(page.getQueryParameter("_s")!!.toLong() > 0)
        // The text-share activity is torn down so the image share starts a fresh one.
        controller!!.pause().stop().destroy()

        val jpeg = File(app.cacheDir, "shared.jpg")
        // Writes a real 40×30 JPEG to the cache, so the bytes shared have a genuine JPEG encoding.
        jpeg.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val image = start(share("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg)))
        // For an image only the flag share_img=1 travels in the URL; the picture itself is fetched
        // through the JavaScript bridge.
        assertEquals("1", Uri.parse(loadedUrl(image)).getQueryParameter("share_img"))
        val bridge = bridge(image)
        var taken = bridge.getSharedImage()
        // The bridge answers "wait" while the image is still being prepared, so this polls every
        // 50 ms until another answer comes back.
        while (taken == "wait") { Thread.sleep(50); taken = bridge.getSharedImage() }
        // The answer must be a JPEG data URL; on failure the message shows its first 40
        // characters.
        assertTrue(taken!!.take(40), taken.startsWith("data:image/jpeg;base64,/9j/"))
        // A second read returns an empty string, so the image is handed over only once.
        assertEquals("", bridge.getSharedImage())
    }

    @Test
    fun shareOfBlankTextOpensNothingNew() {
        // Text made only of spaces counts as no share.
        val activity = start(share("text/plain").putExtra(Intent.EXTRA_TEXT, "   "))
        assertEquals("https://webapp.example", loadedUrl(activity))
    }

    @Test
    fun offlineStartWithNothingSavedShowsTheBundledPageAndItsBanner() {
        // Going offline before start makes the activity take its offline branch.
        Host.setOnline(false)
        val activity = start()

        // With no saved archive the bundled asset page is loaded instead of the start address.
        assertEquals("file:///android_asset/offline.html", loadedUrl(activity))
        assertEquals(listOf("АВТОНОМНЫЙ РЕЖИМ", "Нет сохраненной копии"), screenTexts(activity))
        // Every request to the network gets an empty body; the site's AJAX calls are left alone
        val client = webView(activity).webViewClient
        // A subresource such as a stylesheet gets a non-null response with a zero-length body,
        // which WebView uses in place of a network fetch.
        val css = client.shouldInterceptRequest(webView(activity), request("https://site.example/style.css", mainFrame = false))!!
        assertEquals(0, css.data.readBytes().size)
        // A null return lets the request through untouched; the admin-ajax path gets this.
        assertNull(client.shouldInterceptRequest(webView(activity), request("https://site.example/wp-admin/admin-ajax.php", mainFrame = false)))

        // The banner's only clickable node is found through Compose semantics, and its click
        // action is invoked directly.
        nodes(activity.window.decorView).single { it.config.contains(SemanticsActions.OnClick) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // After 1000 ms of Host time the banner is gone and no text is left on screen.
        Host.run(1000)
        assertEquals(emptyList<String>(), screenTexts(activity))
    }

    @Test
    fun offlineStartOpensTheSavedArchiveOfTheTarget() {
        // Saves an archive while online, so the offline start below has one to open.
        archiveOnline("https://site.example/feed")
        Host.setOnline(false)
        val activity = start(Intent(app, MainActivity::class.java).putExtra("TARGET_URL", "https://site.example/feed"))

        val archive = OfflineSiteManager.getSavedArchiveForUrl(activity, "https://site.example/feed")!!
        assertTrue(archive, archive.startsWith("file://") && archive.endsWith(".mht"))
        assertEquals(archive, loadedUrl(activity))
        val banner = screenTexts(activity)
        assertEquals("АВТОНОМНЫЙ РЕЖИМ", banner[0])
        // The second banner line gives the save time as day.month hours:minutes, two digits each.
        assertTrue(banner[1], banner[1].matches(Regex("Сохранено: \\d\\d\\.\\d\\d \\d\\d:\\d\\d")))
    }

    @Test
    fun backGoesBackInTheWebViewAndPullToRefreshReloadsOnline() {
        val activity = start()
        val web = webView(activity)
        // Two entries are pushed onto the shadow history, so goBack has an earlier page to return
        // to.
        shadowOf(web).pushEntryToHistory("https://webapp.example")
        shadowOf(web).pushEntryToHistory("https://site.example/post/1")
        web.loadUrl("https://site.example/post/1")
        Host.run(300)
        // Back goes back in the WebView exactly once and lands on the earlier entry; it does not
        // close the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("https://webapp.example", web.url)

        refresh(web.parent as CustomSwipeRefreshLayout)
        // Online, a pull-to-refresh reloads the WebView once.
        assertEquals(1, shadowOf(web).reloadInvocations)

        // A game page keeps its gestures: no pull-to-refresh
        web.loadUrl("https://site.example/play/?game=3")
        // After the game page loads, the swipe layout is disabled, leaving its gestures to the
        // page.
        Host.run(300)
        assertFalse((web.parent as CustomSwipeRefreshLayout).isEnabled)
    }

    @Test
    fun pullToRefreshOfflineRerunsTheArchiveOrTheOfflineLists() {
        Host.setOnline(false)
        val activity = start()
        val web = webView(activity)
        refresh(web.parent as CustomSwipeRefreshLayout)
        // Offline with no archive, refresh does not reload; instead it runs a script that calls
        // refreshOfflineData only if the page defines it.
        assertEquals(0, shadowOf(web).reloadInvocations)
        assertEquals("if (window.refreshOfflineData) window.refreshOfflineData();", engine(activity).scripts.last())
        controller!!.pause().stop().destroy()

        endSession()
        Host.setOnline(true)
        archiveOnline("https://site.example/feed")
        Host.setOnline(false)
        val onArchive = start()
        val archiveView = webView(onArchive)
        // Once an archive exists, the offline start opens site_archive.mht.
        assertTrue(archiveView.url!!.endsWith("site_archive.mht"))
        refresh(archiveView.parent as CustomSwipeRefreshLayout)
        // On an archive page refresh does reload, and the last script run is OfflineSiteManager's
        // preloader purge.
        assertEquals(1, shadowOf(archiveView).reloadInvocations)
        assertEquals(OfflineSiteManager.getPreloaderPurgeJs(), engine(onArchive).scripts.last())
    }

    private fun refresh(layout: CustomSwipeRefreshLayout) {
        // Reads SwipeRefreshLayout's private mListener by reflection, so onRefresh can be called
        // without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // 200 ms of Host time lets work posted by the listener run before the caller asserts.
        Host.run(200)
    }
}
