/*
 * Exercises the app's background paths on the host that AppTest boots: the pull of missed
 * notifications, push tokens and messages through PawPushService, the periodic WorkManager worker,
 * and the booking and upload of foreground time. Each test drives the real singletons directly or
 * through MainActivity. It then reads the outcome from the stub server's requests.log and data
 * files, the shadowed NotificationManager and the app's shared preferences. Server behaviour is
 * shaped with serverData and serverFile, which AppTest puts back after every test, so a test may
 * change them freely.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.util.AppUsageTracker
import com.example.util.NotificationHelper
import com.example.util.NotificationSyncManager
import com.example.util.PawPushService
import com.example.util.PawyumeNotificationWorker
import com.example.util.PushManager
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.Host
import stubs.SiteServer

/** Jobs 20, 21, 22 and 24: the pull fallback, push, the periodic worker and usage tracking. */
class BackgroundTest : AppTest() {

    /**
     * The preferences in which these tests read the pull cursor last_pull_post and the background
     * update-check time bg_update_check_at.
     */
    private val prefs get() = app.getSharedPreferences("pawyume_prefs", Context.MODE_PRIVATE)
    /**
     * Each line of requests.log is one request, so this counts the pull calls the stub server has
     * received.
     */
    private fun pulls() = requests().count { "/wp-json/paw-push/v1/pull" in it }
    /**
     * Runs the suspend check to completion on the test thread; force = true is what skips the
     * 10-minute spacing that a later test checks.
     */
    private fun check(force: Boolean) = runBlocking { NotificationSyncManager.performNotificationCheck(app, force) }
    /**
     * Looks a notification up by the id that idFor derives from the nid, the same id the app posts
     * under, so a repeat nid finds the replaced one; it returns null if nothing was posted.
     */
    private fun shown(nid: String) = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(NotificationHelper.idFor(nid))

    /**
     * Fetches the notification under the fixed id 99999, which these tests treat as the update
     * notice.
     */
    private fun updateNotice() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(99999)

    /**
     * The report the stub server writes per install, named by the install id; it is null until a
     * usage sync has reached the server.
     */
    private fun report(): JSONObject? =
        File(SiteServer.dataDir, "usage/${AppUsageTracker.getOrCreateInstallId(app)}.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }

    /**
     * Seconds recorded but not yet confirmed as sent; 0 means the last sync went through or
     * nothing was booked.
     */
    private fun pending() = app.getSharedPreferences("pawyume_usage_stats_prefs", Context.MODE_PRIVATE).getInt("pending_unsynced_seconds", 0)

    @Test
    fun startWithAKeyAndNoPushPullsTheMissedNotifications() {
        // A saved key and no push token make the start fall back to pulling the two stock items.
        PushManager.saveKey(app, "demo-key")
        start()
        waitFor("the pulled notifications") { notifications().size == 2 }
        assertEquals("Вышла глава 12 «Лунный кот»", shown("n101")!!.text())
        assertEquals("https://site.example/jane-doe/art", shown("n102")!!.contentIntent.let { shadowOf(it).savedIntent.getStringExtra("TARGET_URL") })
        // The cursor holds the highest post id pulled, which is 102 after the two stock items.
        assertEquals(102, prefs.getInt("last_pull_post", 0))
    }

    @Test
    fun pullShowsEachNidOnceAdvancesItsCursorAndKeepsItsRules() {
        PushManager.saveKey(app, "demo-key")
        check(force = true)
        assertEquals(2, notifications().size)
        // A second forced pull posts nothing new, and its request carries post=102, the saved
        // cursor.
        check(force = true)
        assertEquals(2, notifications().size)
        assertTrue(requests().last(), requests().last().endsWith("post=102"))

        // A new item comes once; an old nid under a new post id does not come again
        val items = File("stubs/data/push-items.txt").readText()
        // Item 104 reuses nid n101: it must not replace the shown n101, whose title stays the
        // first, yet the cursor still moves on to 104.
        serverData("push-items.txt", items + "103|n103|Ответ на комментарий|Ann ответила вам|https://site.example/c/5\n104|n101|Повтор|Повтор|https://site.example/\n")
        check(force = true)
        assertEquals(3, notifications().size)
        assertNotNull(shown("n103"))
        assertEquals("Новая глава", shown("n101")!!.title())
        assertEquals(104, prefs.getInt("last_pull_post", 0))

        // Within 10 minutes only a forced check pulls
        val before = pulls()
        // An unforced check right after a forced one sends no request.
        check(force = false)
        assertEquals(before, pulls())
    }

    @Test
    fun pullWithAKeyTheServerRefusesClearsTheKey() {
        // The server refuses this key, so the pull clears it to empty and posts nothing; the next
        // forced check has no key and sends no request, which leaves the count at 1.
        PushManager.saveKey(app, "stolen-key")
        check(force = true)
        assertEquals("", PushManager.key(app))
        assertTrue(notifications().isEmpty())
        check(force = true)
        assertEquals(1, pulls())
    }

    /**
     * Builds a fresh service for each call and delivers a data-only message whose pairs become the
     * RemoteMessage's data.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PawPushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun pushTokenMessagesAndTheirTaps() {
        val service = Robolectric.buildService(PawPushService::class.java).create().get()
        // A new token is stored and turns push on, after which a forced check with a key must send
        // no pull at all.
        service.onNewToken("t1")
        assertEquals("t1", PushManager.token(app))
        assertTrue(PushManager.isPushActive(app))
        PushManager.saveKey(app, "demo-key")
        check(force = true)
        assertEquals(0, pulls())

        push("title" to "Новый арт", "body" to "Jane Doe", "url" to "https://site.example/art/3", "nid" to "p77")
        val posted = shown("p77")!!
        assertEquals("Новый арт" to "Jane Doe", posted.title() to posted.text())
        // A message with no fields posts nothing, so only the p77 notification exists.
        push()
        assertEquals(1, notifications().size)

        val tap = shadowOf(posted.contentIntent).savedIntent
        // Starting the activity with the tapped intent must load the pushed URL.
        val activity = start(Intent(tap))
        assertEquals("https://site.example/art/3", loadedUrl(activity))
    }

    @Test
    fun periodicWorkerPullsChecksUpdatesAtMostEverySixHoursAndSyncsUsage() {
        start()
        waitFor("the start's update check") { requests().any { "/app-version" in it } }
        // Lets the start's own update check settle, so the counts taken later begin after it.
        Host.run(500)
        // What the site gave since the start: a push key, a release, 40 s of use
        PushManager.saveKey(app, "demo-key")
        activeRelease()
        // Registers the usage directory with AppTest so the reports written here are removed after
        // the test.
        serverFile("usage")
        AppUsageTracker.recordSeconds(app, 40)
        // No report yet (this also makes the install id now, not in a race with the worker's first read)
        assertNull(report())

        // The request that MainActivity enqueued runs when its period and network are there
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PawyumePeriodicNotifications").get().single().id
        // The worker is found by the unique name MainActivity enqueued; the test driver then meets
        // its constraints and period so it runs now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        waitFor("the worker's pull, update check and usage report") {
            pulls() == 1 && shown("n101") != null && updateNotice() != null && report() != null
        }
        // The report carries the 40 s booked before the run.
        assertEquals(40, report()!!.getJSONObject("payload").getInt("pending_seconds"))
        assertTrue(prefs.getLong("bg_update_check_at", 0) > 0)

        // Within 6 hours a run checks for updates no more
        val updateChecks = requests().count { "/app-version" in it }
        // A second, direct run still succeeds but makes no new /app-version request, because
        // bg_update_check_at is less than 6 hours old.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<PawyumeNotificationWorker>(app).build().doWork() })
        assertEquals(updateChecks, requests().count { "/app-version" in it })
    }

    @Test
    fun foregroundTimeIsBookedOnPauseAndSentWithTheSiteCookie() {
        serverFile("usage")
        val activity = start(millis = 0)
        // The cookie set on the usage host is the one the report must carry.
        CookieManager.getInstance().setCookie("https://usage-sync.example", "wordpress_logged_in_ab=alice%7C1%7Ct")
        // The clock moves 65 s while the activity is resumed, and the pause books them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        controller!!.pause()

        assertEquals(65, AppUsageTracker.getTodaySeconds(activity))
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Day 0 of the summary is today, and the bucket for the current hour holds the 65 s.
        assertEquals(65, JSONObject(AppUsageTracker.getUsageSummaryJson(app)).getJSONArray("days").getJSONObject(0).getJSONObject("hours").getInt("$hour"))
        waitFor("the usage report") { report() != null && pending() == 0 }
        val sent = report()!!
        assertEquals("/wp-json/pawyume/v1/user-activity", sent.getString("path"))
        assertEquals("wordpress_logged_in_ab=alice%7C1%7Ct", sent.getString("cookie"))
        assertEquals(AppUsageTracker.getOrCreateInstallId(app), sent.getJSONObject("payload").getString("device_uuid"))
        assertEquals(65, sent.getJSONObject("payload").getInt("pending_seconds"))

        // Two pauses in quick succession send the next 40 s once
        val reports = requests().count { "usage-sync.example" in it }
        controller!!.resume()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40))
        // The second pause comes with no time elapsed, so it adds nothing and only one more
        // request reaches the usage host.
        controller!!.pause().resume().pause()
        waitFor("the next report") { report()!!.getJSONObject("payload").getInt("pending_seconds") == 40 && pending() == 0 }
        Host.run(500)
        assertEquals(reports + 1, requests().count { "usage-sync.example" in it })
    }

    @Test
    fun usageSyncFallsBackToTheBackupAndKeepsPendingWhenItCannotSend() {
        serverFile("usage")
        AppUsageTracker.recordSeconds(app, 12)
        // fail.txt lists the URLs the stub server fails; failing the main endpoint must send the
        // report to the backup path.
        serverData("fail.txt", "usage-sync.example/wp-json/pawyume/v1/user-activity\n")
        AppUsageTracker.syncPendingUsageAsync(app, force = true)
        waitFor("the backup report") { report() != null && pending() == 0 }
        assertEquals("/?pawyume_action=record_time", report()!!.getString("path"))

        AppUsageTracker.recordSeconds(app, 5)
        // With both endpoints failing, the round costs 2 requests, 4 in all with the first round,
        // and the 5 s stay pending.
        serverData("fail.txt", "usage-sync.example/wp-json/pawyume/v1/user-activity\nusage-sync.example/\n")
        AppUsageTracker.syncPendingUsageAsync(app, force = true)
        waitFor("both endpoints tried") { requests().count { "usage-sync.example" in it } == 4 }
        Host.run(300)
        assertEquals(5, pending())

        serverData("fail.txt", "")
        Host.setOnline(false)
        val asked = requests().size
        // Offline, even a forced sync sends no request and keeps the 5 s.
        AppUsageTracker.syncPendingUsageAsync(app, force = true)
        Host.run(1000)
        assertEquals(asked, requests().size)
        assertEquals(5, pending())
    }
}
