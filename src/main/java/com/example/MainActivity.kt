/*
 * Hosts the whole app UI in one activity and feeds it a starting URL. onCreate locks the screen to
 * portrait, removes leftover APK files, and on tablets shows only a blocking screen and skips all
 * other setup. On phones it sets up notifications, schedules a periodic worker, asks for
 * notification permission and runs a background notification check. It then resolves a target URL
 * from a share, a TARGET_URL extra or an own App Link. Later intents replace that Compose state,
 * and updateOrientation and updateImmersive let other code change the orientation and fullscreen
 * mode on the UI thread.
 */
package com.example

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.ui.MainScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.util.AppUpdateManager
import com.example.util.AppUsageTracker
import com.example.util.LinkRouter
import com.example.util.NotificationHelper
import com.example.util.NotificationSyncManager
import com.example.util.PawyumeNotificationWorker
import com.example.util.PushManager
import com.example.util.ShareIntake
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Current fullscreen state: updateImmersive skips calls that do not change it, and
     * onWindowFocusChanged reads it to decide whether to hide the bars again.
     */
    private var immersiveOn: Boolean = false
    /**
     * Cutout mode from before fullscreen was entered, restored on exit; null means nothing is
     * saved.
     */
    private var savedCutoutMode: Int? = null

    /**
     * Compose state, so assigning it from onNewIntent recomposes the content that reads it in
     * setContent.
     */
    private var targetUrlState by mutableStateOf<String?>(null)
    private var isTabletBlocked by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Restrict orientation to Portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        enableEdgeToEdge()

        // Remove leftover legacy APK files
        AppUpdateManager.cleanAllLegacyApkFiles(this)

        // Require Smartphone devices only (Not Tablets)
        if (isTabletDevice()) {
            // Set before returning, so onResume, onPause and onStop return early and usage
            // tracking never runs on tablets.
            isTabletBlocked = true
            setContent {
                MyApplicationTheme {
                    TabletBlockedScreen(onExit = { finishAffinity() })
                }
            }
            // Skips the notification setup, the worker, the permission request and URL extraction
            // entirely.
            return
        }

        NotificationHelper.createNotificationChannel(this)
        PushManager.init(applicationContext)
        scheduleNotificationWorker()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 is the one onRequestPermissionsResult checks for.
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
        
        // Notification check on app start
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher in a new CoroutineScope not bound to the activity, so it
            // is not cancelled when the activity is destroyed.
            NotificationSyncManager.performNotificationCheck(applicationContext)
        }

        // Extract shared URL, custom intent target URL or App Link.
        targetUrlState = ShareIntake.urlFrom(this, intent)
            ?: targetUrlExtra(intent)
            ?: appLinkUrl(intent)

        // Sources are tried in order: share, then TARGET_URL extra, then App Link, and the first
        // non-null wins.
        setContent {
            MyApplicationTheme {
                MainScreen(initialTargetUrl = targetUrlState)
            }
        }
    }
    /**
     * Accepts only ACTION_VIEW intents with an http or https scheme, matched in lowercase so
     * "HTTPS" also passes, and only when LinkRouter.isOwn accepts the URI.
     */
    private fun appLinkUrl(i: Intent?): String? {
        if (i == null || i.action != Intent.ACTION_VIEW) return null
        val uri = i.data ?: return null
        val s = uri.scheme?.lowercase()
        if (s != "http" && s != "https") return null
        return if (LinkRouter.isOwn(uri)) uri.toString() else null
    }

    /**
     * Applies the same scheme and ownership checks as appLinkUrl, but returns the raw extra string
     * rather than the parsed Uri's text. A missing extra gives null.
     */
    private fun targetUrlExtra(i: Intent?): String? {
        val raw = i?.getStringExtra("TARGET_URL") ?: return null
        val uri = Uri.parse(raw)
        val s = uri.scheme?.lowercase()
        if (s != "http" && s != "https") return null
        return if (LinkRouter.isOwn(uri)) raw else null
    }

    /**
     * Counts as a tablet if the screen size class is LARGE or above, or the smallest width is at
     * least 600dp. For example, a 411dp NORMAL screen is a phone, while any 600dp screen is
     * blocked.
     */
    private fun isTabletDevice(): Boolean {
        val configuration = resources.configuration
        val layoutSize = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val isLargeScreen = layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val isSw600 = configuration.smallestScreenWidthDp >= 600
        return isLargeScreen || isSw600
    }

    // Maps an orientation mode name to the requested screen orientation.
    fun updateOrientation(mode: String) {
        // Posted to the UI thread so callers on other threads can use it. Mode names are
        // lowercased first, so "AUTO" maps to the user's rotation setting. Any unknown name falls
        // back to portrait.
        runOnUiThread {
            when (mode.lowercase()) {
                "unspecified", "sensor", "auto" -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                }
                "portrait-primary", "portrait", "portrait-secondary" -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                "landscape-secondary", "landscape", "landscape-primary" -> {
                    // Every landscape name maps to sensor landscape, so either landscape direction
                    // is allowed.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                else -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }

    // Fullscreen: hide status + nav bars and extend render to the display cutout.
    fun updateImmersive(on: Boolean) {
        runOnUiThread {
            try {
                // The early return for an unchanged value also stops savedCutoutMode from being
                // overwritten by a second "on" call.
                if (on == immersiveOn) return@runOnUiThread
                immersiveOn = on
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                if (on) {
                    // Hidden bars can be shown briefly by swiping from the edge.
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                } else {
                    controller.show(WindowInsetsCompat.Type.systemBars())
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val attrs = window.attributes
                    if (on) {
                        // The mode is saved only once, so the original mode, not the short-edges
                        // mode, is restored.
                        if (savedCutoutMode == null) savedCutoutMode = attrs.layoutInDisplayCutoutMode
                        attrs.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    } else {
                        savedCutoutMode?.let { attrs.layoutInDisplayCutoutMode = it }
                        savedCutoutMode = null
                    }
                    // Reassigning the attributes applies the changed cutout mode to the window.
                    window.attributes = attrs
                }
            } catch (_: Exception) { /* no-op */ }
        }
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again each time the window regains focus while fullscreen is on.
        if (hasFocus && immersiveOn) {
            try {
                WindowCompat.getInsetsController(window, window.decorView)
                    .hide(WindowInsetsCompat.Type.systemBars())
            } catch (_: Exception) { }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isTabletBlocked) return
        AppUsageTracker.onAppResume(this)
        
        // Notification check when the app returns to the foreground.
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on every resume, so a cold start checks twice: once from onCreate and once
            // here.
            NotificationSyncManager.performNotificationCheck(applicationContext)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // Only the first result is checked, which is POST_NOTIFICATIONS, the single permission
            // requested with code 1001.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                CoroutineScope(Dispatchers.IO).launch {
                    NotificationSyncManager.performNotificationCheck(applicationContext)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isTabletBlocked) return
        // Also called from onStop, so a normal move to the background calls onAppPause twice.
        AppUsageTracker.onAppPause(this)
    }

    override fun onStop() {
        super.onStop()
        if (isTabletBlocked) return
        AppUsageTracker.onAppPause(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return the new one.
        setIntent(intent)
        // If no source yields a URL, the elvis return leaves the previous target unchanged.
        targetUrlState = ShareIntake.urlFrom(this, intent)
            ?: targetUrlExtra(intent)
            ?: appLinkUrl(intent)
            ?: return
    }

    /**
     * Repeats every 15 minutes with a 5-minute flex window, and only while connected. The unique
     * name with UPDATE means each onCreate updates the one scheduled job instead of adding
     * duplicates.
     */
    private fun scheduleNotificationWorker() {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val periodicRequest = PeriodicWorkRequestBuilder<PawyumeNotificationWorker>(
                15, TimeUnit.MINUTES,
                5, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
                "PawyumePeriodicNotifications",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest
            )
        } catch (e: Exception) {
            // Scheduling failures are only printed, and startup continues without the worker.
            e.printStackTrace()
        }
    }
}
