/*
 * The start: runs the app in its host, Robolectric, the way a phone would run it, and prints what a
 * user would see. Host plays the phone's part (the OS runs the manifest's providers, the network is
 * up or down, the install gives the app its signature, the site's servers answer from stubs/).
 *   mvn -q test -Dtest=StartApp [-Dstart.offline=true] [-Dstart.tablet=true]
 *       [-Dstart.url=<TARGET_URL>] [-Dstart.link=<App Link>] [-Dstart.share=<text>] [-Dstart.seconds=4]
 */
package stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import com.example.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The phone's part around the app. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val stubsDir = File(System.getProperty("stubs.dir", "target/stubs"))

    /** What the phone has done before MainActivity starts. */
    fun boot(online: Boolean = true) {
        // The display refreshes every 16 ms of the clock (frames come only as the clock moves)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        SiteServer.ensureStarted()
        // Robolectric runs no manifest provider: androidx.startup's starts WorkManager on a phone
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.androidx-startup")
        setOnline(online)
        install("release.crt")
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(cm)
        shadow.setDefaultNetworkActive(online)
        if (online) {
            shadow.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            )
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadow.setNetworkCapabilities(cm.activeNetwork, caps)
        } else {
            shadow.setActiveNetworkInfo(null)
        }
    }

    /** The installed app, as the installer leaves it: signed by the certificate in [certFile]. */
    fun install(certFile: String) {
        val signature = Signature(File(stubsDir, certFile).readBytes())
        val pm = app.packageManager
        // the package as installed, with its components and their meta-data
        val info = pm.getPackageInfo(
            app.packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS or
                PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA or PackageManager.GET_PERMISSIONS
        )
        info.signingInfo = SigningInfo(
            SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3, listOf(signature), listOf(), listOf(signature)
        )
        shadowOf(pm).installPackage(info)
    }

    /** Lets the main looper and the app's background threads run for [millis] of both clocks. */
    fun run(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 100).toInt()) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        looper.idle()
    }

    fun webViewOf(root: View): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webViewOf(root.getChildAt(it)) }
        else -> null
    }

    /** The texts on the Compose screens below [root]. */
    fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is ViewRootForTest) {
                v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return texts
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val option = { name: String -> System.getProperty("start.$name")?.takeIf { it.isNotBlank() } }
        if (option("tablet") == "true") RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-xlarge")
        Host.boot(online = option("offline") != "true")
        val intent = Intent(Host.app, MainActivity::class.java)
        option("url")?.let { intent.putExtra("TARGET_URL", it) }
        option("link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        option("share")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Host.run((option("seconds")?.toLong() ?: 4) * 1000)

        val root = activity.window.decorView
        println("WebView: " + (Host.webViewOf(root)?.let { shadowOf(it).lastLoadedUrl } ?: "none"))
        println("Screen: " + Host.texts(root))
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.let { println("Dialog: " + Host.texts(it.window!!.decorView)) }
        val nm = Host.app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).allNotifications.forEach {
            println("Notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        if (activity.isFinishing) println("The app has closed")

        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        canvas.drawColor(Color.BLACK)
        root.draw(canvas)
        dialog?.window?.decorView?.let { dv ->
            canvas.translate((root.width - dv.width) / 2f, (root.height - dv.height) / 2f)
            dv.draw(canvas)
        }
        val out = File("target/start.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${out.absolutePath}")
    }
}
