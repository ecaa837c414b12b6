package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.work.WorkManager
import com.example.util.PawyumeWebAppInterface
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 1: the start on a phone, online. */
class StartTest : AppTest() {

    @Test
    fun startOnPhoneOnlineLoadsTheSiteWithEverythingSetUp() {
        val activity = start()
        val web = webView(activity)

        assertEquals("https://webapp.example", loadedUrl(activity))
        assertTrue(web.settings.userAgentString, web.settings.userAgentString.endsWith("PawyumeApp/1.4.1 (8)"))
        assertTrue(CookieManager.getInstance().getCookie("https://home.example").contains("pawyume_in_app=1"))
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidNotifications") is PawyumeWebAppInterface)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PawyumePeriodicNotifications").get(10, TimeUnit.SECONDS)
        assertEquals(1, work.size)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pawyume_notifications"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun targetUrlThatIsNotWebLeavesTheStartPage() {
        val activity = start(Intent(app, MainActivity::class.java).putExtra("TARGET_URL", "ftp://site.example/x"))
        assertEquals("https://webapp.example", loadedUrl(activity))
    }
}
