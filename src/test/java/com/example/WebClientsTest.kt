/*
 * Drives the WebViewClient and WebChromeClient installed by MainActivity by calling their
 * callbacks directly with fake requests, errors, permission requests and results. It then checks
 * the effects through Robolectric shadows: the DownloadManager queue, started intents, toasts,
 * dialog and screen texts, engine scripts, and the swipe layout's state. Online and offline starts
 * are compared for the same link, popup and download calls. Several tests make shadowOf(app) fail
 * activity starts that have no resolving app, then register fake apps with appFor, so only intents
 * with a registered app succeed.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.ui.CustomSwipeRefreshLayout
import com.example.util.OfflineSiteManager
import com.example.util.PushManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host

/** Jobs 6, 7, 8, 10 and 11: what the app's WebViewClient and WebChromeClient do with the page. */
class WebClientsTest : AppTest() {

    /**
     * The chrome client is read from the shadow, and a missing one fails at once.
     */
    private fun chrome(activity: Activity) = shadowOf(webView(activity)).webChromeClient!!

    /**
     * Probes request ids from 0 up to the request count, and mapNotNull drops ids with no request,
     * so the list holds every queued request wherever the ids start.
     */
    private fun downloads(): List<DownloadManager.Request> {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        return (0L..dm.requestCount.toLong()).mapNotNull { dm.getRequest(it) }
    }

    /** An app on the phone that opens [uri] (a dialer, a browser). */
    private fun appFor(uri: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.other"; name = "Viewer" } }
    )

    /**
     * Takes the next started activity from the shadow's queue and keeps it only if it is a VIEW
     * intent, otherwise null.
     */
    private fun startedView(): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }

    @Test
    fun linksGoToDownloadsOtherAppsOutsideOrStayInPlace() {
        val activity = start()
        val web = webView(activity)
        val client = web.webViewClient
        // Starts with no resolving app now fail, so an unknown scheme reaches the app's no-app
        // path.
        shadowOf(app).checkActivities(true)
        appFor("tel:+79990001122")
        appFor("https://other.test/page")

        // A PDF link is claimed by the client and queued with DownloadManager instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://site.example/files/a.pdf")))
        assertEquals("https://site.example/files/a.pdf", shadowOf(downloads().single()).uri.toString())
        Host.run(500)
        // After Host time a download line names the file on screen; on failure all screen texts
        // are printed.
        assertTrue(screenTexts(activity).toString(), "Загрузка: a.pdf" in screenTexts(activity))

        // A tel: link opens the registered dialer through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+79990001122")))
        assertEquals("tel:+79990001122", startedView()!!.dataString)
        // A scheme nothing can open is still claimed, and a toast says no app can open it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent-unknown://x")))
        assertEquals("Нет приложения для открытия ссылки", ShadowToast.getTextOfLatestToast())
        // A foreign web link goes to the registered outside app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.test/page")))
        assertEquals("https://other.test/page", startedView()!!.dataString)
        // An own link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://manga-portal.example/cat-moon/12")))
    }

    @Test
    fun offlineLinksOpenTheirArchiveOnlyAndNothingElseGoesOut() {
        archiveOnline("https://site.example/feed")
        Host.setOnline(false)
        val activity = start()
        val web = webView(activity)

        // Offline, an own link with a saved archive is claimed and its archive file is loaded.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://site.example/feed")))
        assertEquals(OfflineSiteManager.getSavedArchiveForUrl(app, "https://site.example/feed"), loadedUrl(activity))
        // Offline, an own link without an archive is claimed with a toast and goes nowhere.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://manga-portal.example/new")))
        assertEquals("Ссылка недоступна в оффлайн-режиме", ShadowToast.getTextOfLatestToast())

        // No popup and no download offline
        val transport = web.WebViewTransport()
        // Offline, popup creation is refused.
        assertFalse(chrome(activity).onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        // Offline, the download listener queues nothing.
        shadowOf(web).downloadListener.onDownloadStart("https://site.example/files/a.zip", "UA", null, "application/zip", 10)
        assertTrue(downloads().isEmpty())
    }

    @Test
    fun pageLifeFollowsGamesCameraScriptsNotificationsAndErrors() {
        val activity = start()
        val web = webView(activity)
        val client = web.webViewClient
        val swipe = web.parent as CustomSwipeRefreshLayout

        // Landscape is set before the game page starts, so the next check shows the game page
        // keeps it.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // A game page turns off pull-to-refresh, and disableInterception leaves touches to the
        // page.
        client.onPageStarted(web, "https://site.example/pawplay/7", null)
        assertFalse(swipe.isEnabled)
        assertTrue(swipe.disableInterception)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // An ordinary page turns both back on and restores portrait.
        client.onPageStarted(web, "https://site.example/post/1", null)
        assertTrue(swipe.isEnabled)
        assertFalse(swipe.disableInterception)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Starting the verify page asks the OS for the camera.
        client.onPageStarted(web, "https://site.example/pawid/verify", null)
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // On finish: the app's globals and the page fixes, then a notification check
        PushManager.saveKey(app, "demo-key")
        // Clearing the script log leaves only what onPageFinished runs.
        engine(activity).scripts.clear()
        client.onPageFinished(web, "https://site.example/post/1")
        val scripts = engine(activity).scripts
        // One script sets the app version name and code as page globals.
        assertTrue(scripts.any { "window.pawyumeAppVersion = \"1.4.1\";" in it && "window.pawyumeAppVersionCode = 8;" in it })
        // Another script both removes the author box edit button and touches window.Notification.
        assertTrue(scripts.any { "removeAuthorBoxEditButton" in it && "window.Notification" in it })
        // The notification check finishes after onPageFinished returns, so this waits until
        // exactly two notifications exist.
        waitFor("the notification check") { notifications().size == 2 }

        // A failed main frame online shows the bundled connection page; a scheme error does not
        val connectionPage = "file:///android_asset/connection.html?u=https%3A%2F%2Fsite.example%2Fpost%2F1&c=-2&d=net%3A%3AERR_NAME_NOT_RESOLVED"
        // A main-frame host-lookup error online loads the bundled connection page, with the URL,
        // the code and the description URL-encoded as u, c and d; ERROR_HOST_LOOKUP gives c=-2.
        client.onReceivedError(web, request("https://site.example/post/1"), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"))
        Host.run(100)
        assertEquals(connectionPage, loadedUrl(activity))
        // An unsupported-scheme error is ignored, and the connection page stays loaded.
        client.onReceivedError(web, request("weird://x"), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "scheme"))
        Host.run(100)
        assertEquals(connectionPage, loadedUrl(activity))

        var cancelled = false
        // An SSL error is cancelled; the fake handler records the cancel, and a null error is
        // enough.
        client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
    }

    /**
     * A minimal WebResourceError returning the given code and description.
     */
    private fun error(code: Int, text: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = text
    }

    @Test
    fun progressBarShowsTheLoadAndHidesWhenTappedOrDone() {
        val activity = start()
        val chrome = chrome(activity)
        // Finds the single progress-bar node through semantics, or null when none is shown.
        fun bar() = nodes(activity.window.decorView).mapNotNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }.singleOrNull()

        chrome.onProgressChanged(webView(activity), 45)
        Host.run(500)
        // Progress 45 shows as 0.45 of the bar.
        assertEquals(0.45f, bar()!!.current, 0.001f)
        // Tapping the first clickable node hides the bar before the load ends.
        nodes(activity.window.decorView).first { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke()
        Host.run(1000)
        assertNull(bar())

        chrome.onProgressChanged(webView(activity), 30)
        Host.run(500)
        assertEquals(0.3f, bar()!!.current, 0.001f)
        // Progress 100 hides the bar on its own.
        chrome.onProgressChanged(webView(activity), 100)
        Host.run(1000)
        assertNull(bar())
    }

    @Test
    fun popupWindowsRouteTheirLinks() {
        val activity = start()
        val web = webView(activity)
        shadowOf(app).checkActivities(true)
        appFor("https://other.test/x")
        val transport = web.WebViewTransport()
        // Online, popup creation is accepted, and the transport receives the popup's WebView.
        assertTrue(chrome(activity).onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient

        // An own link from the popup loads in the main WebView.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://site.example/post/9")))
        assertEquals("https://site.example/post/9", loadedUrl(activity))
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://other.test/x")))
        assertEquals("https://other.test/x", startedView()!!.dataString)
        // A file link from the popup is queued as a download.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://site.example/files/b.zip")))
        assertEquals("https://site.example/files/b.zip", shadowOf(downloads().single()).uri.toString())
        Host.run(100)
        // After these links the popup WebView is destroyed.
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun fileChooserReturnsThePickedFileOrNull() {
        val activity = start()
        // picked starts as an empty array, so a later null proves the callback ran with null.
        var picked: Array<Uri>? = arrayOf()
        // The chooser opens an ACTION_GET_CONTENT activity for a result, and an OK result hands
        // its data URI to the callback.
        assertTrue(chrome(activity).onShowFileChooser(webView(activity), ValueCallback { picked = it }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://media/external/images/1")), picked)

        picked = arrayOf()
        chrome(activity).onShowFileChooser(webView(activity), ValueCallback { picked = it }, null)
        // A cancelled chooser calls back with null instead of leaving the callback waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun fullScreenVideoShowsOverThePageAndHides() {
        val activity = start()
        val video = View(activity)
        var hidden = false
        // The full-screen view is attached over the page; hiding it calls the page's callback and
        // detaches it.
        chrome(activity).onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        Host.run(300)
        assertTrue(video.isAttachedToWindow)
        chrome(activity).onHideCustomView()
        Host.run(300)
        assertTrue(hidden)
        assertFalse(video.isAttachedToWindow)
    }

    /**
     * A fake camera request that records whether it was granted, and with which resources, or
     * denied.
     */
    private class Asked(private val from: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun locationAndCameraOnlyForTheSiteAndTheCameraAfterTheOsPermission() {
        val activity = start()
        val chrome = chrome(activity)
        val location = mutableMapOf<String, Boolean>()
        // Location is allowed only for the site's origin and refused for others.
        chrome.onGeolocationPermissionsShowPrompt("https://site.example") { origin, allow, _ -> location[origin] = allow }
        chrome.onGeolocationPermissionsShowPrompt("https://other.test") { origin, allow, _ -> location[origin] = allow }
        assertEquals(mapOf("https://site.example" to true, "https://other.test" to false), location)

        val foreign = Asked("https://other.test")
        // A camera request from a foreign origin is denied at once.
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)

        // The notification dialog of the start is answered first: one system dialog at a time
        answerPermission(activity, 1001, Manifest.permission.POST_NOTIFICATIONS, granted = true)
        val parked = Asked("https://site.example")
        // The site's camera request is parked with no grant until the OS camera permission is
        // answered.
        chrome.onPermissionRequest(parked)
        assertNull(parked.granted)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Granting CAMERA grants the parked request its video capture resource.
        answerPermission(activity, asked.requestCode, Manifest.permission.CAMERA, granted = true)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), parked.granted)

        val direct = Asked("https://manga-portal.example")
        // With the OS permission already held, a request from another own host is granted
        // immediately.
        chrome.onPermissionRequest(direct)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), direct.granted)
    }

    @Test
    fun jsAlertAndConfirmShowAsNativeDialogs() {
        val activity = start()
        val alert = JsResult {}
        // The alert is shown as a native dialog with its own title, and this 403 message is
        // replaced by a sign-in prompt.
        assertTrue(chrome(activity).onJsAlert(webView(activity), "https://site.example", "Ошибка соединения (403)", alert))
        Host.run(300)
        assertEquals(listOf("Системное оповещение", "Авторизуйтесь, чтобы оценивать посты", "Ок"), dialogTexts())
        clickInDialog("Ок")
        // Ok confirms the alert's result.
        assertTrue(alert.result)

        val confirm = JsResult {}
        assertTrue(chrome(activity).onJsConfirm(webView(activity), "https://site.example", "Удалить пост?", confirm))
        Host.run(300)
        // Compared as a set, since the button order is not pinned.
        assertEquals(setOf("Подтвердите действие", "Удалить пост?", "Да", "Отмена"), dialogTexts().toSet())
        clickInDialog("Отмена")
        // Cancel cancels the JsResult and closes the dialog.
        assertTrue(shadowOf(confirm).wasCancelled())
        assertEquals(emptyList<String>(), dialogTexts())
    }

    @Test
    fun downloadListenerHandsTheFileToDownloadManager() {
        val activity = start()
        // The site cookie is set first, so the download request can carry it.
        CookieManager.getInstance().setCookie("https://site.example", "sess=42")
        // The file name comes from the Content-Disposition header and becomes the request title.
        shadowOf(webView(activity)).downloadListener.onDownloadStart(
            "https://site.example/dl?id=5", "Mozilla/5.0 PawyumeApp", "attachment; filename=\"art.zip\"", "application/zip", 100
        )
        val request = shadowOf(downloads().single())
        assertEquals("art.zip", request.title)
        // The cookie and the page's user agent are both passed as request headers.
        assertTrue(request.requestHeaders.contains(android.util.Pair("Cookie", "sess=42")))
        assertTrue(request.requestHeaders.contains(android.util.Pair("User-Agent", "Mozilla/5.0 PawyumeApp")))
        Host.run(500)
        // A download line with the file name appears on screen.
        assertTrue("Загрузка: art.zip" in screenTexts(activity))
    }

    @Test
    fun finishedFeedPageIsArchivedListedAndOpensOffline() {
        archiveOnline("https://site.example/feed")
        // The archive URL's path points to a file directly inside site_archives in the app's files
        // directory.
        val saved = File(Uri.parse(OfflineSiteManager.getSavedArchiveForUrl(app, "https://site.example/feed")).path!!)
        assertEquals(File(app.filesDir, "site_archives"), saved.parentFile)
        // The saved page has its loader element marked as purged.
        assertTrue(saved.readText().contains("id=\"paw-loader\" data-purged=\"paw-offline-purged\""))

        Host.setOnline(false)
        val activity = start()
        // Offline, the bridge returns a JSON array whose first entry carries the archived page's
        // URL and title.
        val listed = org.json.JSONArray(bridge(activity).getSavedArchivesJson()).getJSONObject(0)
        assertEquals("https://site.example/feed", listed.getString("url"))
        assertEquals("Лента", listed.getString("title"))
        // The offline start opens that archive by its absolute file path.
        assertEquals("file://" + File(app.filesDir, "site_archives/site_archive.mht").absolutePath, loadedUrl(activity))
    }
}
