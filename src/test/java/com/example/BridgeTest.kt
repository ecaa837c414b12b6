/*
 * Drives the JavaScript interface that the activity registers as AndroidNotifications, calling its
 * methods directly as page script would. It then checks what they change: notifications, the
 * window, the WebView's loads, stored state and the stub server. Each bridge test starts
 * MainActivity through AppTest.start and takes the interface from the shadowed WebView with
 * bridge(). The last tests call SubscriptionsManager, OfflineSiteManager and AppUsageTracker
 * directly, pinning the merge, limit and bucketing rules that the bridge's results rest on.
 */
package com.example

import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.util.AppUsageTracker
import com.example.util.OfflineSiteManager
import com.example.util.SubscriptionsManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.SiteServer

/** Jobs 12–19: the JavaScript bridge "AndroidNotifications", called as the site's pages call it. */
class BridgeTest : AppTest() {

    /**
     * The PendingIntent's saved Intent is what a tap on the notification would start.
     */
    private fun tapIntent(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    @Test
    fun pushIdentityIsStableAndFollowsKeyAndToken() {
        val js = bridge(start())
        val id = js.getDeviceId()
        assertTrue(id.isNotBlank())
        // The device id must be non-blank and the same on each call, while the push token stays
        // empty because no token has arrived.
        assertEquals(id, js.getDeviceId())
        assertEquals("", js.getPushToken())
        js.setPushKey("k1")
        assertEquals("k1", js.getPushKey())
    }

    @Test
    fun postNotificationOpensTheAppAtItsUrlAndBlankPostsNothing() {
        val js = bridge(start())
        js.postNotification("T", "M", "https://site.example/p")
        val posted = notifications().single()
        assertEquals("T" to "M", posted.title() to posted.text())
        val tap = tapIntent(posted)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://site.example/p", tap.getStringExtra("TARGET_URL"))
        // A blank title with an empty body posts nothing, so the count stays at 1.
        js.postNotification(" ", "", "https://site.example/q")
        assertEquals(1, notifications().size)
    }

    @Test
    fun triggerNotificationCheckPullsTheNewNotifications() {
        val js = bridge(start())
        js.setPushKey("demo-key")
        // The check runs off the test thread, so the test waits until both stock items are posted.
        js.triggerNotificationCheck()
        waitFor("the pulled notifications") { notifications().size == 2 }
        assertEquals(setOf("Новая глава", "Новый пост автора"), notifications().map { it.title() }.toSet())
    }

    @Test
    fun orientationAndImmersiveModeFollowThePage() {
        val activity = start()
        val js = bridge(activity)
        js.setOrientation("landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Names match case-insensitively, so AUTO gives USER, and an unknown name such as sideways
        // falls back to portrait.
        js.setOrientation("AUTO")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        js.setOrientation("sideways")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // The cutout mode from before immersive is kept so that leaving immersive can be checked
        // to restore it.
        val before = activity.window.attributes.layoutInDisplayCutoutMode
        js.setImmersive(true)
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        // The inset visibility changes only after the looper runs.
        Host.run(100)
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        js.setImmersive(false)
        Host.run(100)
        assertTrue(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertEquals(before, activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun authorSubscriptionsAreKeptAndSynced() {
        val js = bridge(start())
        // The empty slug is derived from the name, lower-cased and hyphenated.
        js.subscribeAuthor("7", "Jane Doe", "")
        assertEquals("""[{"id":"7","name":"Jane Doe","slug":"jane-doe"}]""", js.getSubscriptionsJson())
        assertTrue(js.isSubscribed("jane-doe"))
        js.unsubscribeAuthor("7")
        assertFalse(js.isSubscribed("jane-doe"))

        // A sync replaces the list, and an entry with neither name nor slug is dropped.
        js.syncSubscriptions("""{"authors":[{"id":"1","name":"Ann","slug":"ann"},{"id":"2","name":"","slug":""}]}""")
        assertEquals("""[{"id":"1","name":"Ann","slug":"ann"}]""", js.getSubscriptionsJson())
        // A plain array of names is accepted too, each getting an empty id and a derived slug.
        js.syncSubscriptions("""["Bob Ross"]""")
        assertEquals("""[{"id":"","name":"Bob Ross","slug":"bob-ross"}]""", js.getSubscriptionsJson())
        // An empty array leaves the list as it was, and the saved author is still found when
        // looked up by name.
        js.syncSubscriptions("[]")
        assertTrue(js.isSubscribed("Bob Ross"))
    }

    @Test
    fun signedInUserIsRuledByTheSiteCookie() {
        val js = bridge(start())
        CookieManager.getInstance().setCookie("https://manga-portal.example", "wordpress_logged_in_3f2a=alice%7C1700000000%7Ctok")
        // The login cookie's user name rules: a matching name keeps its id, a different name gets
        // the cookie's name with an empty id, and with no cookie both are empty.
        js.setUserInfo("5", "alice")
        assertEquals("alice" to "5", js.getCurrentUsername() to js.getCurrentUserId())
        js.setUserInfo("6", "bob")
        assertEquals("alice" to "", js.getCurrentUsername() to js.getCurrentUserId())

        CookieManager.getInstance().removeAllCookies(null)
        assertEquals("" to "", js.getCurrentUsername() to js.getCurrentUserId())
    }

    @Test
    fun offlineDataPostsPagesNetworkAndPageRequestsOnline() {
        val activity = start()
        val js = bridge(activity)
        // Two stock cached posts are already present before anything is saved.
        assertEquals(listOf("offline-1", "offline-2"), ids(js.getCachedPostsJson()))
        js.savePostToCache("/p/9", "Глава 9", "https://site.example/p/9", "Jane", "", "Текст", "01.01.2026", "")
        // A post with a blank title is not saved, while a new post goes to the front.
        js.savePostToCache("/p/10", " ", "https://site.example/p/10", "Jane", "", "", "", "")
        assertEquals(listOf("/p/9", "offline-1", "offline-2"), ids(js.getCachedPostsJson()))
        assertTrue(js.isNetworkOnline())

        js.openUrl("https://site.example/p/9")
        Host.run(100)
        assertEquals("https://site.example/p/9", loadedUrl(activity))
        // A URL off the site's hosts is ignored, so the last loaded page stays; reconnectSite then
        // loads the site root.
        js.openUrl("https://other.test/x")
        Host.run(100)
        assertEquals("https://site.example/p/9", loadedUrl(activity))
        js.reconnectSite()
        Host.run(100)
        assertEquals("https://site.example/", loadedUrl(activity))
    }

    @Test
    fun offlinePageRequestsOpenArchivesOrSayTheyCannot() {
        // Archives the feed page online and ends that session, so the next start is decided
        // offline.
        archiveOnline("https://site.example/feed")
        Host.setOnline(false)
        val activity = start()
        val js = bridge(activity)
        assertFalse(js.isNetworkOnline())
        assertEquals("https://site.example/feed", JSONArray(js.getSavedArchivesJson()).getJSONObject(0).getString("url"))

        js.openUrl("https://manga-portal.example/x")
        Host.run(100)
        // Offline, a page with no archive only shows a toast and loads nothing.
        assertEquals("Страница недоступна в офлайн-режиме", ShadowToast.getTextOfLatestToast())
        js.openUrl("https://site.example/feed")
        Host.run(100)
        // An archived URL loads its saved archive file in place of the live page.
        assertEquals(OfflineSiteManager.getSavedArchiveForUrl(app, "https://site.example/feed"), loadedUrl(activity))

        // A local file that is no saved archive does not open, and pages read no other files
        File(app.filesDir, "note.html").writeText("<p>note</p>")
        // A local file that is not a saved archive is refused, leaving the archive loaded.
        js.openUrl("file://${app.filesDir}/note.html")
        Host.run(100)
        assertEquals(OfflineSiteManager.getSavedArchiveForUrl(app, "https://site.example/feed"), loadedUrl(activity))
        assertFalse(webView(activity).settings.allowFileAccessFromFileURLs)
    }

    @Test
    fun appFactsUpdateCheckUsageAndSharing() {
        val activity = start()
        val js = bridge(activity)
        // The installed version is 1.4.1, code 8, below the code 9 that activeRelease offers.
        assertEquals("1.4.1" to 8, js.getAppVersionName() to js.getAppVersionCode())

        // The start's own check finds no release; the page's check finds the one now on offer
        waitFor("the start's update check") { requests().any { "/app-version" in it } }
        Host.run(500)
        // The release written by AppTest is inactive, so the start's check shows no dialog.
        assertTrue(dialogTexts().isEmpty())
        activeRelease()
        js.checkForAppUpdates()
        waitFor("the update dialog") { "Скачать обновление" in dialogTexts() }

        AppUsageTracker.recordSeconds(app, 40)
        assertEquals(40, js.getTodayUsageSeconds())
        // The total is read as a Long, hence 40L.
        assertEquals(40L, js.getTotalUsageSeconds())
        assertEquals(40, JSONObject(js.getUsageStatsJson()).getJSONArray("days").getJSONObject(0).getInt("total_seconds"))
        val report = File(SiteServer.dataDir, "usage/${AppUsageTracker.getOrCreateInstallId(app)}.json")
        serverFile("usage")
        // Registers the usage directory so that the report written here is removed after the test.
        js.syncUsageStatsNow()
        waitFor("the usage report") { report.exists() && JSONObject(report.readText()).getJSONObject("payload").getInt("pending_seconds") == 40 }

        // Clearing first makes the next started activity the share chooser.
        shadowOf(app).clearNextStartedActivities()
        js.shareText("https://site.example/p/9")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://site.example/p/9", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Blank text starts nothing.
        js.shareText("  ")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Pulls the id of each object in a JSON array, in order.
     */
    private fun ids(json: String) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test
    fun subscriptionRulesMatchBySlugIdOrName() {
        SubscriptionsManager.saveSubscribedAuthor(app, "", "Jane Doe", "jane")
        // Slugs match case-insensitively, so the save with JANE replaces the first entry.
        SubscriptionsManager.saveSubscribedAuthor(app, "7", "Jane D.", "JANE")
        assertEquals(listOf(com.example.util.SubscribedAuthor("7", "Jane D.", "JANE")), SubscriptionsManager.getSubscribedAuthors(app))
        // An object with a subs array is accepted, and invalid JSON leaves the list unchanged,
        // found here by name case-insensitively.
        SubscriptionsManager.syncSubscribedAuthorsJson(app, """{"subs":[{"name":"Kim"}]}""")
        assertEquals("kim", SubscriptionsManager.getSubscribedAuthors(app).single().name.lowercase())
        SubscriptionsManager.syncSubscribedAuthorsJson(app, "not json")
        assertTrue(SubscriptionsManager.isSubscribed(app, "KIM"))
        SubscriptionsManager.removeSubscribedAuthor(app, "kim")
        assertTrue(SubscriptionsManager.getSubscribedAuthors(app).isEmpty())
        // A blank name never counts as subscribed.
        assertFalse(SubscriptionsManager.isSubscribed(app, " "))
    }

    @Test
    fun cachedPostsMergeByIdOrLinkAndKeepTheNewestFifty() {
        OfflineSiteManager.savePost(app, "a", "First", "https://site.example/a", "", "", "", "", "")
        OfflineSiteManager.savePost(app, "b", "Second", "https://site.example/b", "Ann", "", "", "02.02.2026", "")
        // A post with the same link replaces the earlier one in its place: a2 sits where a was,
        // behind the newer b.
        OfflineSiteManager.savePost(app, "a2", "First again", "https://site.example/a", "Ann", "", "", "03.02.2026", "")
        val posts = OfflineSiteManager.getCachedPosts(app)
        assertEquals(listOf("b", "a2", "offline-1", "offline-2"), posts.map { it.id })
        assertEquals("First again", posts[1].title)
        // A post with an empty author gets a default author name, and the empty date becomes today
        // as two, two and four digits joined by dots.
        OfflineSiteManager.savePost(app, "c", "Third", "", "", "", "", "", "")
        val third = OfflineSiteManager.getCachedPosts(app).first()
        assertEquals("PAWYUME", third.author)
        assertTrue(third.date.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4}")))
        // After 60 more saves only the 50 newest are kept, newest first.
        for (i in 1..60) OfflineSiteManager.savePost(app, "n$i", "Post $i", "", "", "", "", "x", "")
        assertEquals(50, OfflineSiteManager.getCachedPosts(app).size)
        assertEquals("n60", OfflineSiteManager.getCachedPosts(app).first().id)
    }

    @Test
    fun usageIsBookedToTheDayAndHourBuckets() {
        AppUsageTracker.recordSeconds(app, 65)
        AppUsageTracker.recordSeconds(app, 0)
        // Zero and negative seconds add nothing, so every total stays at 65.
        AppUsageTracker.recordSeconds(app, -5)
        val today = JSONObject(AppUsageTracker.getUsageSummaryJson(app))
        val days = today.getJSONArray("days")
        // The summary lists 7 days with today first, so day 1, yesterday, is still empty.
        assertEquals(7, days.length())
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY).toString()
        assertEquals(65, days.getJSONObject(0).getJSONObject("hours").getInt(hour))
        assertEquals(0, days.getJSONObject(1).getInt("total_seconds"))
        assertEquals(65L, today.getLong("total_all_time_seconds"))
        // The summary carries the same install id that the usage reports use.
        assertEquals(AppUsageTracker.getOrCreateInstallId(app), today.getString("install_id"))
    }
}
