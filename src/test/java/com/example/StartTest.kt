/*
 * Checks how MainActivity starts. On a phone that is online, it loads the start address and sets
 * up the user agent, an in-app cookie, the AndroidNotifications JavaScript interface, periodic
 * notification work, a notification channel, the notification permission request and portrait
 * orientation. On a tablet-sized configuration only a blocking screen appears, no WebView is made
 * and no work is scheduled. Links reaching the app through TARGET_URL, ACTION_VIEW or a later new
 * intent are loaded only for the app's own hosts. The last test calls LinkRouter directly to pin
 * down which hosts count.
 */
package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.work.WorkManager
import com.example.util.AppUsageTracker
import com.example.util.LinkRouter
import com.example.util.PawyumeWebAppInterface
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.Host

/** Jobs 1–3: the start on a phone, the tablet block, links that open the app. */
class StartTest : AppTest() {

    @Test
    fun startOnPhoneOnlineLoadsTheSiteWithEverythingSetUp() {
        val activity = start()
        val web = webView(activity)

        assertEquals("https://webapp.example", loadedUrl(activity))
        // The user agent keeps its base and ends with the app name, version name and version code
        // in brackets.
        assertTrue(web.settings.userAgentString, web.settings.userAgentString.endsWith("PawyumeApp/1.4.1 (8)"))
        // The in-app flag cookie is set for the home host, so pages there can tell they run in the
        // app.
        assertTrue(CookieManager.getInstance().getCookie("https://home.example").contains("pawyume_in_app=1"))
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidNotifications") is PawyumeWebAppInterface)
        // The unique periodic work holds exactly one entry; get waits at most 10 seconds on the
        // future.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PawyumePeriodicNotifications").get(10, TimeUnit.SECONDS)
        assertEquals(1, work.size)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pawyume_notifications"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun targetUrlThatIsNotWebLeavesTheStartPage() {
        // A TARGET_URL with a non-web scheme is ignored, and the start address loads.
        val activity = start(Intent(app, MainActivity::class.java).putExtra("TARGET_URL", "ftp://site.example/x"))
        assertEquals("https://webapp.example", loadedUrl(activity))
    }

    /**
     * The qualifiers give a smallest width of 600dp, which this run expects the app to treat as a
     * tablet.
     */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-mdpi")
    fun tabletShowsOnlyTheBlockingScreenWhoseButtonClosesTheApp() {
        val activity = start()

        assertEquals(listOf("Приложение PAWYUME доступно только на смартфонах", "Закрыть"), screenTexts(activity))
        // No WebView exists anywhere in the view tree.
        assertEquals(null, Host.webViewOf(activity.window.decorView))
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("PawyumePeriodicNotifications").get(10, TimeUnit.SECONDS).isEmpty())
        // The clock moves 65 seconds before pausing, yet no usage seconds are recorded, so time on
        // the blocking screen is not counted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        controller!!.pause()
        assertEquals(0L, AppUsageTracker.getTotalAllTimeSeconds(app))

        controller!!.resume()
        click(activity.window.decorView, "Закрыть")
        // The close button finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ownLinksOpenInTheAppAndForeignOnesAreRefused() {
        val byExtra = start(Intent(app, MainActivity::class.java).putExtra("TARGET_URL", "https://site.example/post/7"))
        assertEquals("https://site.example/post/7", loadedUrl(byExtra))
        val web = webView(byExtra)

        // A later intent goes to the WebView that is already there
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://manga-portal.example/cat-moon")))
        // After Host time runs, the same WebView object has loaded the new link; the new intent
        // creates no second WebView.
        Host.run(300)
        assertSame(web, webView(byExtra))
        assertEquals("https://manga-portal.example/cat-moon", loadedUrl(byExtra))
        // A foreign link in a later intent leaves the current page as it was.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.test/phish")))
        Host.run(300)
        assertEquals("https://manga-portal.example/cat-moon", loadedUrl(byExtra))
        controller!!.pause().stop().destroy()

        // An ACTION_VIEW start with an own link loads that link directly.
        val byAppLink = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio-site.example/community")))
        assertEquals("https://studio-site.example/community", loadedUrl(byAppLink))
        controller!!.pause().stop().destroy()

        // A foreign ACTION_VIEW start falls back to the start address.
        val foreign = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.test/")))
        assertEquals("https://webapp.example", loadedUrl(foreign))
    }

    @Test
    fun linkRouterKnowsTheSitesHostsAndTheirSubdomainsOnly() {
        // Subdomains of a known host count as own.
        assertTrue(LinkRouter.isOwn(Uri.parse("https://m.manga-portal.example/x")))
        // Scheme and host match regardless of case.
        assertTrue(LinkRouter.isOwn(Uri.parse("HTTP://Site.Example/")))
        assertFalse(LinkRouter.isOwn(Uri.parse("https://notsite.example/")))
        // A host that only contains a known name, or ends in another domain, is not own.
        assertFalse(LinkRouter.isOwn(Uri.parse("https://site.example.other.test/")))
        assertTrue(LinkRouter.inApp(Uri.parse("https://push.example")))
        // inApp accepts a known web host but refuses a mailto link, even one naming the site's
        // domain.
        assertFalse(LinkRouter.inApp(Uri.parse("mailto:team@site.example")))
    }
}
