package com.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Choreographer
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.util.AppSession
import com.example.util.AppUpdateManager
import com.example.util.AppUsageTracker
import com.example.util.OfflineSiteManager
import com.example.util.PawyumeWebAppInterface
import com.example.util.ShareIntake
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.Host
import stubs.SiteServer
import stubs.WebEngineShadow

/**
 * What every test of the app shares: the phone booted as the start boots it (stubs.Host), the
 * app's singletons as a fresh process has them, and the servers' data restored afterwards.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    protected val app get() = Host.app
    private val changedData = mutableSetOf<String>()
    protected var controller: ActivityController<MainActivity>? = null

    @Before
    fun bootHost() {
        listOf("sessionMode" to AppSession, "isTracking" to AppUsageTracker, "isArchiving" to OfflineSiteManager).forEach { (field, owner) ->
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, if (field == "sessionMode") null else false)
        }
        AppUpdateManager.dismissUpdate(app, 0)
        ShareIntake.take()
        WebEngineShadow.pages.clear()
        CookieManager.getInstance().removeAllCookies(null)
        // Most jobs run with no release on offer: its dialog would cover the screen
        serverFile("requests.log").delete()
        serverData("release.properties", "version_code=8\nversion_name=1.4.1\napk_url=https://updates.example/files/pawyume-1.5.0.apk\nis_active=false\n")
        Host.boot()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        composeFramesFromThisTest()
    }

    /**
     * One JVM runs many tests, but Compose keeps the main thread's Choreographer of the first one,
     * whose frames Robolectric stops after that test: hand it this test's Choreographer.
     */
    private fun composeFramesFromThisTest() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(target: Any, field: String, value: Any?) =
            target.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(target, value)
        set(main, "choreographer", Choreographer.getInstance())
        set(main.frameClock, "choreographer", Choreographer.getInstance())
        set(main, "scheduledFrameDispatch", false)
        set(main, "scheduledTrampolineDispatch", false)
    }

    @After
    fun restoreServerData() {
        controller?.let { runCatching { it.pause().stop().destroy() } }
        // A usage sync still under way finishes here, as it would in the app's process: the next
        // test's looper would never run its main-thread step, so it would hold the sync lock for good
        Host.run(100)
        val usageSync = AppUsageTracker.javaClass.getDeclaredField("syncLock").apply { isAccessible = true }.get(AppUsageTracker) as Mutex
        waitFor("the usage sync") { !usageSync.isLocked }
        for (name in changedData) {
            val original = File("stubs/data", name)
            val target = File(SiteServer.dataDir, name)
            if (original.exists()) original.copyTo(target, overwrite = true) else target.deleteRecursively()
        }
    }

    /** Sets a file of the site servers' state, until the end of the test. */
    protected fun serverData(name: String, text: String) {
        changedData += name
        File(SiteServer.dataDir, name).writeText(text)
    }

    protected fun serverFile(name: String): File {
        changedData += name
        return File(SiteServer.dataDir, name)
    }

    protected fun requests(): List<String> = serverFile("requests.log").let { if (it.exists()) it.readLines() else emptyList() }

    protected fun activeRelease(extra: String = "") = serverData(
        "release.properties",
        "version_code=9\nversion_name=1.5.0\napk_url=https://updates.example/files/pawyume-1.5.0.apk\nchangelog=Быстрее и красивее\nforce_update=false\nis_active=true\n$extra"
    )

    /** Starts the app as the launcher (or [intent]) starts it, and lets start-up work run. */
    protected fun start(intent: Intent? = null, millis: Long = 1500): MainActivity {
        val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller = c
        c.setup()
        Host.run(millis)
        return c.get()
    }

    /** Starts online at [url], whose page has a preloader, so the app archives it; then closes. */
    protected fun archiveOnline(url: String) {
        WebEngineShadow.pages[url] = "<html><head><title>Лента</title></head><body><div id=\"paw-loader\"></div>Посты</body></html>"
        val activity = start(Intent(app, MainActivity::class.java).putExtra("TARGET_URL", url))
        waitFor("the archive of $url") { OfflineSiteManager.getSavedArchiveForUrl(activity, url) != null }
        controller!!.pause().stop().destroy()
        endSession()
    }

    /** The process ends: the next start decides its mode anew. */
    protected fun endSession() =
        AppSession::class.java.getDeclaredField("sessionMode").apply { isAccessible = true }.set(AppSession, null)

    protected fun bridge(activity: Activity) =
        shadowOf(webView(activity)).getJavascriptInterface("AndroidNotifications") as PawyumeWebAppInterface

    /** The user answers the system's permission dialog for [requestCode]. */
    protected fun answerPermission(activity: Activity, requestCode: Int, permission: String, granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(permission)
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, requestCode, answer)
        Host.run(100)
    }

    protected fun webView(activity: Activity): WebView = Host.webViewOf(activity.window.decorView) ?: error("no WebView")

    protected fun loadedUrl(activity: Activity): String? = shadowOf(webView(activity)).lastLoadedUrl

    protected fun engine(activity: Activity): WebEngineShadow = shadowOf(webView(activity)) as WebEngineShadow

    /** Runs the looper and background threads until [done] holds, or fails after [millis]. */
    protected fun waitFor(what: String, millis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Host.run(100)
        }
    }

    protected fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    protected fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    protected fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Texts on the activity's screen, or on the dialog shown over it. */
    protected fun screenTexts(activity: Activity) = Host.texts(activity.window.decorView)

    protected fun dialogTexts(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Host.texts(it.window!!.decorView) } ?: emptyList()

    /** Taps the control that shows [text] on [root], as a finger does. */
    protected fun click(root: View, text: String) {
        val node = nodes(root).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true)
        } ?: error("nothing to tap shows \"$text\"")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        Host.run(300)
    }

    protected fun clickInDialog(text: String) = click(ShadowDialog.getLatestDialog().window!!.decorView, text)

    protected fun nodes(root: View): List<SemanticsNode> {
        val found = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    protected fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
