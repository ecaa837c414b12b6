/*
 * Walks the app update flow against the stubbed SiteServer. With a release set up by
 * activeRelease, the activity shows an update dialog and one notification. The download is then
 * run while its states are collected. The install button first sends the user to the
 * unknown-sources settings and then starts the package installer on a FileProvider URI. Other
 * tests feed older or equal versions, HTML pages, APKs with another signature and malformed files,
 * then check the text the dialog or downloadState shows. Later tests also check which endpoints
 * are asked and in what order.
 */
package com.example

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.example.util.AppUpdateManager
import com.example.util.UpdateDownloadState
import java.io.File
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Host
import stubs.SiteServer

/** Job 23: the app update, from the check to the installer. */
class UpdateTest : AppTest() {

    /**
     * Picks only notifications titled for version 1.5.0, so other notifications do not affect the
     * counts.
     */
    private fun updateNotifications() = notifications().filter { it.title() == "Обновление PAWYUME 1.5.0" }

    private fun startWithDialog(): MainActivity {
        val activity = start()
        // Returns only once the dialog shows its download button.
        waitFor("the update dialog") { "Скачать обновление" in dialogTexts() }
        return activity
    }

    private fun downloadEndsIn(text: String) {
        clickInDialog("Скачать обновление")
        // Clicks download, then waits up to 30000 ms for any dialog text containing the expected
        // text, which may be a success button or an error message.
        waitFor("\"$text\"", 30000) { dialogTexts().any { text in it } }
    }

    @Test
    fun newerReleaseIsOfferedDownloadedValidatedAndInstalled() {
        activeRelease()
        val activity = startWithDialog()
        assertTrue(dialogTexts().containsAll(listOf("Текущая: 1.4.1", "1.5.0", "Быстрее и красивее", "Позже")))
        // The check posts exactly one update notification.
        assertEquals(1, updateNotifications().size)
        // With that notification cancelled, a fresh check posts no new one, so the same release is
        // announced once.
        app.getSystemService(NotificationManager::class.java)!!.cancel(99999)
        runBlocking { AppUpdateManager.checkForUpdates(app) }
        assertTrue(updateNotifications().isEmpty())

        val states = mutableListOf<UpdateDownloadState>()
        // The Unconfined dispatcher runs the collector as each state is emitted, so intermediate
        // Downloading values land in states.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { AppUpdateManager.downloadState.collect { states += it } }
        downloadEndsIn("Установить обновление")
        watch.cancel()
        // At least one Downloading state with progress above zero must have been seen; on failure
        // all states are printed.
        assertTrue(states.toString(), states.any { it is UpdateDownloadState.Downloading && it.progress > 0f })
        // The server keeps download counts per version code in downloads.properties; the entry for
        // code 9 must read 1.
        val counts = Properties().apply { File(SiteServer.dataDir, "downloads.properties").reader().use { load(it) } }
        assertEquals("1", counts.getProperty("9"))
        serverFile("downloads.properties")

        // Clearing the queue makes the next read return the activity started by the click below.
        shadowOf(app).clearNextStartedActivities()
        clickInDialog("Установить обновление")
        val settings = shadowOf(app).nextStartedActivity
        // Without install permission the click opens the settings page for this package instead of
        // the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example", settings.dataString)
        assertTrue(dialogTexts().any { it.startsWith("Включите разрешение на установку") })

        // Once installs are allowed, the same button starts the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        clickInDialog("Установить обновление")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is served through the app's FileProvider from app_update_cache.
        assertEquals("content://com.example.fileprovider/app_update_cache/pawyume_update.apk", installer.dataString)
        // The file behind the URI holds more than 500 KiB, so the whole download was kept.
        assertTrue(activity.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes().size } > 500 * 1024)
    }

    @Test
    fun laterClosesTheDialogButAForcedUpdateStays() {
        activeRelease()
        startWithDialog()
        clickInDialog("Позже")
        // Later closes the dialog completely.
        assertEquals(emptyList<String>(), dialogTexts())
        controller!!.pause().stop().destroy()

        // The extra force_update line makes the release mandatory.
        activeRelease("force_update=true\n")
        startWithDialog()
        assertFalse("Позже" in dialogTexts())
        assertTrue("Для продолжения работы требуется обязательное обновление." in dialogTexts())
        (ShadowDialog.getLatestDialog() as androidx.activity.ComponentDialog).onBackPressedDispatcher.onBackPressed()
        Host.run(300)
        assertTrue("Скачать обновление" in dialogTexts())
    }

    @Test
    fun sameOrOlderReleaseShowsNothing() {
        // Version code 8 and name v1.4.1 match the installed app, so the leading v does not make
        // the name count as different.
        serverData("release.properties", "version_code=8\nversion_name=v1.4.1\napk_url=https://updates.example/files/pawyume-1.5.0.apk\nis_active=true\n")
        start(millis = 2500)
        // Waits until the app has asked /app-version, so the empty dialog list below is not just a
        // check that has not run yet.
        waitFor("the update check") { requests().any { "/app-version" in it } }
        Host.run(500)
        assertEquals(emptyList<String>(), dialogTexts())
        assertTrue(updateNotifications().isEmpty())

        // An older code with an older name is tried directly; the check returns null and stores
        // nothing.
        serverData("release.properties", "version_code=7\nversion_name=1.4.0\napk_url=https://updates.example/files/pawyume-1.5.0.apk\nis_active=true\n")
        assertNull(runBlocking { AppUpdateManager.checkForUpdates(app) })
        assertNull(AppUpdateManager.updateInfo.value)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun apkUrlThatServesHtmlEndsInItsErrorWithBrowserAndRetry() {
        // The APK address points at a page that serves HTML.
        activeRelease("apk_url=https://updates.example/download/\n")
        startWithDialog()
        downloadEndsIn("Сервер вернул веб-страницу (HTML), а не APK-файл.")
        assertTrue(dialogTexts().containsAll(listOf("В браузере", "Повторить")))
        shadowOf(app).clearNextStartedActivities()
        clickInDialog("В браузере")
        assertEquals("https://updates.example/download/", shadowOf(app).nextStartedActivity.dataString)
        // Counts earlier requests, so the retry can be shown to add exactly one more and end with
        // the retry button again.
        val before = requests().count { "/download/" in it }
        clickInDialog("Повторить")
        waitFor("the retry") { requests().count { "/download/" in it } == before + 1 && "Повторить" in dialogTexts() }
    }

    @Test
    fun apkSignedByAnotherKeyIsRejected() {
        // The APK at this address is signed with a different key.
        activeRelease("apk_url=https://updates.example/files/pawyume-1.5.0-other.apk\n")
        startWithDialog()
        downloadEndsIn("Подпись APK не совпадает с подписью установленного приложения.")
        // A rejected APK does not stay in the update cache.
        assertNull(File(app.cacheDir, "app_update_cache/pawyume_update.apk").takeIf { it.exists() })
    }

    @Test
    fun downloadedFilesAreCheckedForSizeTypeAndArchive() {
        // Each entry pairs a file name with the bytes the server returns and the exact error
        // expected; all but tiny.apk are padded with 600000 more bytes.
        val checks = mapOf(
            "tiny.apk" to (ByteArray(1000) { 0x50 } to "Размер файла слишком мал (1000 байт). Не является APK."),
            "image.apk" to (byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(600_000) to "Файл является изображением (PNG), а не Android APK."),
            "photo.apk" to (byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0) + ByteArray(600_000) to "Файл является изображением (JPEG), а не Android APK."),
            "plain.apk" to (ByteArray(600_000) { 0x41 } to "Файл не является валидным ZIP/APK архивом."),
            "zip.apk" to (byteArrayOf(0x50, 0x4B, 3, 4) + ByteArray(600_000) to "Не удалось разобрать пакет APK Android.")
        )
        // Each file is downloaded in turn, and the final state must equal the expected Error; the
        // file name is the failure message.
        for ((name, fileAndError) in checks) {
            serverFile(name).writeBytes(fileAndError.first)
            runBlocking { AppUpdateManager.downloadUpdate(app, "https://updates.example/files/$name", 9) }
            assertEquals(name, UpdateDownloadState.Error(fileAndError.second), AppUpdateManager.downloadState.value)
        }
    }

    @Test
    fun versionsDifferingInAnyWayAreOfferedButEqualOnesAreNot() {
        // A newer name and code is offered.
        assertTrue(AppUpdateManager.isServerVersionAvailable("1.5.0", 9, "1.4.1", 8))
        // An older name and code is also offered, so any difference counts, not only a higher one.
        assertTrue(AppUpdateManager.isServerVersionAvailable("1.4.0", 7, "1.4.1", 8))
        // A suffix on an equal name counts as different even with the same code.
        assertTrue(AppUpdateManager.isServerVersionAvailable("1.4.1-beta2", 8, "1.4.1", 8))
        // A name that differs only by a trailing .0 counts as equal and is not offered, even with
        // a higher code.
        assertFalse(AppUpdateManager.isServerVersionAvailable("1.4.1.0", 9, "1.4.1", 8))
        // A blank server name is never offered, whatever its code.
        assertFalse(AppUpdateManager.isServerVersionAvailable(" ", 9, "1.4.1", 8))
    }

    @Test
    fun endpointsAreAskedInOrderAndTheirKeySpellingsRead() {
        // The release uses the alternate key spellings: latest_version_code, latest_version_name,
        // download_url, notes and forceUpdate.
        serverData("release.properties", "latest_version_code=9\nlatest_version_name=1.5.0\ndownload_url=https://updates.example/files/x.apk\nnotes=Заметки\nforceUpdate=true\n")
        // fail.txt names the first two endpoints for the server to fail, so the check has to reach
        // the third.
        serverData("fail.txt", "updates.example/wp-json/pawyume/v1/app-version\nupdates.example/wp-json/pawyume/v1/update\n")
        val info = runBlocking { AppUpdateManager.checkForUpdates(app) }!!
        assertEquals(listOf(9, "1.5.0", "https://updates.example/files/x.apk", "Заметки", true),
            listOf(info.latestVersionCode, info.latestVersionName, info.apkUrl, info.changelog, info.forceUpdate))
        // All three endpoints are asked in this order, and the third one's answer is what the
        // check returns.
        assertEquals(
            listOf("/wp-json/pawyume/v1/app-version", "/wp-json/pawyume/v1/update", "/?pawyume_app_update=1"),
            requests().map { it.substringAfter("updates.example") }
        )

        // An answer that turns updates off ends the check: no later endpoint is asked
        serverData("fail.txt", "")
        // This answer comes from the first endpoint now that nothing fails, and it has
        // enabled=false.
        serverData("release.properties", "version_code=9\nversion_name=1.5.0\napk_url=https://updates.example/files/x.apk\nenabled=false\n")
        val asked = requests().size
        assertNull(runBlocking { AppUpdateManager.checkForUpdates(app) })
        assertNull(AppUpdateManager.updateInfo.value)
        // Exactly one request is made, so a disabling answer stops the check before any later
        // endpoint.
        assertEquals(asked + 1, requests().size)
    }
}
