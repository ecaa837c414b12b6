/*
 * Checks a remote server for a newer build of the app, downloads the APK into the app cache,
 * verifies it and hands it to the system installer. checkForUpdates calls
 * fetchUpdateInfoFromNetwork, which tries a list of endpoints through openConnectionWithRedirects,
 * then rechecks the version and publishes the result in updateInfo. downloadUpdate follows
 * redirects and streams the file to a temp name while emitting progress into downloadState. It
 * then runs validateApkFile (size, header bytes, package parse, signing certificates) and renames
 * the file before emitting ReadyToInstall. A caller observing both flows can use
 * canInstallPackages or openInstallPermissionSettings, then pass the ReadyToInstall file to
 * installApk; dismissUpdate and resetDownloadState put the flows back to their empty states.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * A Kotlin object is a single instance per process, so the two state flows below are shared by
 * every caller and every coroutine that uses it.
 */
object AppUpdateManager {
    private const val TAG = "PawyumeAppUpdate"
    
    // Update endpoints: REST API paths first, then a query-parameter fallback, and finally a static JSON file
    private const val WP_REST_ENDPOINT = "https://updates.example/wp-json/pawyume/v1/update"
    private const val WP_REST_APP_VERSION = "https://updates.example/wp-json/pawyume/v1/app-version"
    private const val WP_QUERY_FALLBACK = "https://updates.example/?pawyume_app_update=1"
    private const val WP_STATIC_FALLBACK = "https://updates.example/app-update.json"

    private const val PREFS_NAME = "pawyume_update_prefs"

    /**
     * Holds the update last accepted by checkForUpdates, or null when none is pending; only this
     * object writes it, and callers read it through the read-only updateInfo view.
     */
    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    /**
     * Tracks downloadUpdate: Idle until a download starts, then Downloading updates that normally
     * end in ReadyToInstall or Error.
     */
    private val _downloadState = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    val downloadState: StateFlow<UpdateDownloadState> = _downloadState.asStateFlow()

    /**
     * Purges any old Pawyume temporary APK update files in all storage directories.
     */
    fun cleanAllLegacyApkFiles(context: Context) {
        // Each location has its own deletion rule. One try covers all four steps, so an exception
        // in an early step silently skips the later ones.
        try {
            // 1. External downloads scoped storage
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { downloadsDir ->
                downloadsDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".apk", ignoreCase = true) || file.name.endsWith(".tmp", ignoreCase = true) || file.name.contains("pawyume", ignoreCase = true)) {
                        // In the downloads folder a file is deleted if it ends in .apk or .tmp, or
                        // if its name contains pawyume in any case, so Pawyume_notes.txt goes too.
                        file.delete()
                    }
                }
            }
            // 2. External root scoped storage
            context.getExternalFilesDir(null)?.let { rootDir ->
                rootDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".apk", ignoreCase = true) || file.name.contains("pawyume", ignoreCase = true)) {
                        // The external root uses the same rule without the .tmp suffix; delete
                        // results are ignored, so a file that cannot be removed simply stays.
                        file.delete()
                    }
                }
            }
            // 3. Old legacy updates cache path
            val updatesDir = File(context.cacheDir, "updates")
            if (updatesDir.exists()) {
                // The whole updates folder under the cache is removed together with its contents.
                updatesDir.deleteRecursively()
            }
            // 4. Internal cache directory: delete .tmp files and files smaller than 500KB
            val cacheDir = File(context.cacheDir, "app_update_cache")
            if (cacheDir.exists()) {
                cacheDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".tmp", ignoreCase = true) || (file.length() < 500 * 1024)) {
                        // 500 * 1024 is 512,000 bytes, so a 300 KB leftover is removed here while
                        // a 10 MB pawyume_update.apk from an earlier download survives this step.
                        file.delete()
                    }
                }
            }
        } catch (_: Exception) {
            // Ignore cleanup errors
        }
    }

    /**
     * Checks WordPress REST API for future app updates.
     * Compares current version to remote version, and if newer, triggers UI state updates.
     */
    suspend fun checkForUpdates(context: Context, forceCheck: Boolean = false): AppUpdateInfo? {
        // Runs on the IO dispatcher because the endpoint requests block; any exception inside is
        // logged and turned into a null result.
        return withContext(Dispatchers.IO) {
            try {
                val remoteInfo = fetchUpdateInfoFromNetwork(context)
                Log.d(TAG, "Update check result: $remoteInfo")
                
                // A null result, or one marked unavailable (for example because its download URL
                // was blank), falls through to clearing updateInfo below.
                if (remoteInfo != null && remoteInfo.isUpdateAvailable) {
                    val currentVersionName = AppVersionHelper.getVersionName(context)
                    val currentVersionCode = AppVersionHelper.getVersionCode(context)

                    // Clean up versions to compare correctly
                    val remoteVersionNameClean = remoteInfo.latestVersionName.trim().removePrefix("v").removePrefix("V").trim()
                    // Both names get the same cleanup, so " v1.4.0 " and "1.4.0" end up equal.
                    val currentVersionNameClean = currentVersionName.trim().removePrefix("v").removePrefix("V").trim()

                    // The remote info was already judged available by isServerVersionAvailable;
                    // this recheck clears the state when the names match after trimming and
                    // removing a leading v, or when the remote version is older than this one.
                    val isSameVersion = if (remoteVersionNameClean.equals(currentVersionNameClean, ignoreCase = true)) {
                        true
                    } else {
                        // Example with current 1.3.0: remote 1.4.0 compares positive and counts as
                        // newer, while remote 1.3 gives 0 and remote 1.2.9 gives a negative value,
                        // and both count as the same version.
                        val comparison = compareSemanticVersions(remoteVersionNameClean, currentVersionNameClean)
                        // The comparison is null only when compareSemanticVersions throws; then
                        // the version codes decide.
                        if (comparison != null) {
                            comparison <= 0
                        } else if (remoteInfo.latestVersionCode > currentVersionCode) {
                            // comparison is null, but versionCode is strictly larger, so latest is considered newer
                            false
                        } else {
                            // comparison is null and versionCode is not larger, fallback to equalIgnoreCase
                            remoteVersionNameClean.equals(currentVersionNameClean, ignoreCase = true)
                        }
                    }

                    if (isSameVersion) {
                        // The current installed version is up-to-date. Clear active update state to prevent popup dialog.
                        _updateInfo.value = null
                        return@withContext null
                    } else {
                        // A newer version is officially available.
                        _updateInfo.value = remoteInfo

                        // Post a notification to the user if they haven't seen this version yet
                        try {
                            // Notification flags are kept in a preferences file of their own,
                            // under a key per version, so each distinct code and name pair is
                            // announced once.
                            val prefs = context.getSharedPreferences("pawyume_prefs", Context.MODE_PRIVATE)
                            // Example: code 42 and name 1.4.0 give notif_app_update_42_1.4.0, so a
                            // later check that returns the same pair posts nothing.
                            val notifiedKey = "notif_app_update_${remoteInfo.latestVersionCode}_${remoteVersionNameClean}"
                            val alreadyNotified = prefs.getBoolean(notifiedKey, false)
                            if (!alreadyNotified) {
                                val message = if (remoteInfo.changelog.isNotBlank()) {
                                    // A changelog becomes the notification body, cut to its first
                                    // 160 characters.
                                    remoteInfo.changelog.take(160)
                                } else {
                                    "Доступна новая версия приложения $remoteVersionNameClean. Нажмите для загрузки."
                                }
                                
                                // Every update notification is posted with the same fixed id
                                // 99999.
                                NotificationHelper.showNotification(
                                    context,
                                    99999,
                                    "Обновление PAWYUME $remoteVersionNameClean",
                                    message,
                                    "https://updates.example/"
                                )
                                // The flag is written only after showNotification returns, so if
                                // that call throws, the flag stays unset and the next check tries
                                // again.
                                prefs.edit().putBoolean(notifiedKey, true).apply()
                            }
                        } catch (notifyEx: Exception) {
                            // A notification failure is only logged; updateInfo is already set and
                            // remoteInfo is still returned.
                            Log.w(TAG, "Failed to post update notification: ${notifyEx.message}")
                        }

                        return@withContext remoteInfo
                    }
                }
                // Reached when no endpoint gave a result or the result was not available, so any
                // earlier offer is withdrawn.
                _updateInfo.value = null
                return@withContext null
            } catch (e: Exception) {
                Log.e(TAG, "Error checking for updates", e)
                return@withContext null
            }
        }
    }

    /**
     * Network call helper that fetches JSON data from multiple potential server endpoints.
     */
    private fun fetchUpdateInfoFromNetwork(context: Context): AppUpdateInfo? {
        // Endpoints are tried in this order, with the app-version path before the update path and
        // the static file last.
        val endpoints = listOf(WP_REST_APP_VERSION, WP_REST_ENDPOINT, WP_QUERY_FALLBACK, WP_STATIC_FALLBACK)
        val currentVersionCode = AppVersionHelper.getVersionCode(context)
        val currentVersionName = AppVersionHelper.getVersionName(context)

        // The loop moves to the next endpoint only when a request yields no body or throws. The
        // first response that parses decides the result.
        for (endpointUrl in endpoints) {
            try {
                // Headers and timeouts are applied by the lambda to each hop's connection; a null
                // body skips to the next endpoint.
                val json = openConnectionWithRedirects(endpointUrl) { conn ->
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("User-Agent", "Pawyume-Android/$currentVersionName ($currentVersionCode)")
                    conn.setRequestProperty("Accept", "application/json")
                } ?: continue

                // A body that is not a JSON object throws here; the catch below logs it and the
                // loop tries the next endpoint.
                val obj = JSONObject(json)

                val isActiveFromServer = obj.optBoolean("is_active", true) && obj.optBoolean("enabled", true)
                // A missing key counts as true. Either flag set to false ends the whole search
                // with null, without trying the remaining endpoints.
                if (!isActiveFromServer) {
                    Log.d(TAG, "Update disabled in response: $json")
                    return null
                }

                // Each field accepts several key spellings, checked in order. For {"versionCode":
                // 42}, version_code and latest_version_code are absent, so 42 is used; with none
                // present the code is 0 and the name defaults to 1.0.
                val latestCode = obj.optInt("version_code", obj.optInt("latest_version_code", obj.optInt("versionCode", 0)))
                val latestName = obj.optString("version_name", obj.optString("latest_version_name", obj.optString("versionName", "1.0")))
                val url = obj.optString("apk_url", obj.optString("download_url", obj.optString("url", "")))
                val notes = obj.optString("changelog", obj.optString("notes", obj.optString("whats_new", "")))

                // minVersionCode is only passed on in AppUpdateInfo; it plays no part in the
                // availability decision here.
                val minVersionCode = obj.optInt("min_version_code", obj.optInt("minVersion", 0))

                // A version that counts as available is still marked unavailable when no download
                // URL was found under any of the three keys.
                val isAvailable = isServerVersionAvailable(
                    latestName = latestName,
                    latestCode = latestCode,
                    currentName = currentVersionName,
                    currentCode = currentVersionCode
                ) && url.isNotBlank()

                val forceUpdate = obj.optBoolean("force_update", obj.optBoolean("forceUpdate", false))

                Log.d(TAG, "Version comparison: current=$currentVersionName ($currentVersionCode), server=$latestName ($latestCode), isAvailable=$isAvailable")

                // The first endpoint that parses returns here even when isAvailable is false, so
                // later endpoints are not consulted.
                return AppUpdateInfo(
                    isAvailable,
                    latestCode,
                    latestName,
                    url,
                    notes,
                    forceUpdate,
                    minVersionCode
                )
            } catch (e: Exception) {
                Log.w(TAG, "Endpoint $endpointUrl failed: ${e.message}")
            }
        }
        // Reached only when every endpoint failed or returned no body.
        return null
    }

    /**
     * Compares the cleaned names rather than the codes first. Example: server 1.2.0 against
     * current 1.2 compares equal and gives false, while server 1.1 against current 1.2 gives true;
     * checkForUpdates then drops that case because it compares lower.
     */
    fun isServerVersionAvailable(
        latestName: String,
        latestCode: Int,
        currentName: String,
        currentCode: Int
    ): Boolean {
        val remoteClean = latestName.trim().removePrefix("v").removePrefix("V").trim()
        val currentClean = currentName.trim().removePrefix("v").removePrefix("V").trim()

        // A blank name on either side never counts as an available update.
        if (remoteClean.isBlank() || currentClean.isBlank()) return false
        
        if (remoteClean.equals(currentClean, ignoreCase = true)) {
            return false
        }

        val comparison = compareSemanticVersions(remoteClean, currentClean)
        // Names that differ as text but are numerically equal, such as 2.0 and 2, are treated as
        // the same version.
        if (comparison != null && comparison == 0) {
            return false
        }

        // Any differing version is reported as available
        return latestCode > currentCode || !remoteClean.equals(currentClean, ignoreCase = true)
    }

    /**
     * Compares dot-separated versions part by part, using only the digits of each part.
     * Returns a negative, zero or positive value, or null if the comparison fails.
     */
    private fun compareSemanticVersions(v1: String, v2: String): Int? {
        return try {
            // Each dot-separated part keeps only its digits, and a part with no digits or too many
            // to fit an Int becomes 0. Example: 1.10.2-beta becomes [1, 10, 2] and 2.rc becomes
            // [2, 0].
            val parts1 = v1.split('.').map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }
            val parts2 = v2.split('.').map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }
            if (parts1.isEmpty() || parts2.isEmpty()) return null
            val maxLength = maxOf(parts1.size, parts2.size)
            // Missing trailing parts count as 0 and the first differing part decides, so [1, 10,
            // 2] against [1, 9] is positive because 10 > 9.
            for (i in 0 until maxLength) {
                val num1 = parts1.getOrElse(i) { 0 }
                val num2 = parts2.getOrElse(i) { 0 }
                if (num1 != num2) {
                    return num1.compareTo(num2)
                }
            }
            0
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Gives the same answer as isServerVersionAvailable for the same arguments, delegating without
     * further checks.
     */
    fun isServerVersionNewer(
        latestName: String,
        latestCode: Int,
        currentName: String,
        currentCode: Int
    ): Boolean {
        return isServerVersionAvailable(
            latestName = latestName,
            latestCode = latestCode,
            currentName = currentName,
            currentCode = currentCode
        )
    }

    /**
     * Downloads the provided APK update to app cache on a background thread.
     * Emits state transitions: Downloading, ReadyToInstall, Error.
     */
    suspend fun downloadUpdate(context: Context, apkUrl: String, targetVersionCode: Int) {
        withContext(Dispatchers.IO) {
            // The legacy cleanup runs before the download and outside the try below, since it
            // swallows its own errors.
            cleanAllLegacyApkFiles(context)
            try {
                // Downloading with zero progress is emitted before any network work, so observers
                // leave Idle at once.
                _downloadState.value = UpdateDownloadState.Downloading(0f, 0L, 0L)

                val cacheDir = File(context.cacheDir, "app_update_cache")
                // Whatever the folder already holds is deleted, so after this point only this
                // download's files can exist there.
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                } else {
                    // Clean up any existing update files in cache to save space
                    cacheDir.listFiles()?.forEach { it.delete() }
                }

                val tempFile = File(cacheDir, "update.tmp")
                val finalApkFile = File(cacheDir, "pawyume_update.apk")

                if (tempFile.exists()) tempFile.delete()
                if (finalApkFile.exists()) finalApkFile.delete()

                // A malformed apkUrl throws here, and the outer catch turns that into an Error
                // state carrying the exception message.
                val baseUrl = URL(apkUrl)
                var conn: HttpURLConnection = (baseUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Pawyume-Updater")
                    setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                }

                // Handle up to 5 redirects
                var redirectCount = 0
                // Reading responseCode sends the request. This loop handles the redirects
                // HttpURLConnection leaves to the caller, such as a switch between http and https,
                // and stops after 5 hops or when Location is missing.
                while (conn.responseCode in listOf(HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER, 307, 308) && redirectCount < 5) {
                    val loc = conn.getHeaderField("Location") ?: break
                    conn.disconnect()
                    // A relative Location is resolved against the original apkUrl, not against the
                    // previous hop.
                    val newUrl = URL(baseUrl, loc)
                    conn = (newUrl.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000
                        readTimeout = 30000
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Pawyume-Updater")
                        setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                    }
                    redirectCount++
                }

                val responseCode = conn.responseCode
                // A redirect still unresolved after the loop also lands here, because 3xx codes
                // are outside 200..299.
                if (responseCode !in 200..299) {
                    _downloadState.value = UpdateDownloadState.Error("Сервер вернул код $responseCode")
                    conn.disconnect()
                    return@withContext
                }

                // Pre-download HTTP header content-type validation
                val contentTypeStr = conn.contentType?.lowercase(Locale.ROOT) ?: ""
                // A missing content type gives an empty string and passes; only HTML or plain text
                // responses are rejected before reading the body.
                if (contentTypeStr.contains("text/html") || contentTypeStr.contains("text/plain")) {
                    conn.disconnect()
                    _downloadState.value = UpdateDownloadState.Error("Сервер вернул веб-страницу (HTML), а не APK-файл.")
                    return@withContext
                }

                val cl = conn.contentLengthLong
                // Pre-download file size check from http header
                if (cl in 1L until (500 * 1024)) {
                    conn.disconnect()
                    _downloadState.value = UpdateDownloadState.Error("Размер файла слишком мал ($cl байт). Не является APK.")
                    return@withContext
                }

                var downloadedSize = 0L
                try {
                    conn.inputStream.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            val buffer = ByteArray(16384)
                            var read: Int
                            var lastTime = 0L
                            // Copies in 16 KB chunks until read returns -1 at end of stream.
                            while (input.read(buffer).also { read = it } != -1) {
                                output.write(buffer, 0, read)
                                downloadedSize += read

                                val currentTime = System.currentTimeMillis()
                                // Progress is emitted at most about every 100 ms, plus once when
                                // the byte count reaches the declared length, so the final 100
                                // percent is not throttled away.
                                if (currentTime - lastTime > 100 || downloadedSize == cl) {
                                    lastTime = currentTime
                                    // Example: 2,621,440 of 5,242,880 bytes gives 0.5; with an
                                    // unknown length, -1f is emitted together with the byte count.
                                    val progress = if (cl > 0) {
                                        (downloadedSize.toFloat() / cl.toFloat()).coerceIn(0f, 1f)
                                    } else {
                                        -1f
                                    }
                                    _downloadState.value = UpdateDownloadState.Downloading(progress, downloadedSize, cl)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Remove the partial download before reporting the failure
                    if (tempFile.exists()) tempFile.delete()
                    conn.disconnect()
                    // Rethrown so that the outer catch logs it and emits Error with its message.
                    throw e
                } catch (e: Throwable) {
                    // A Throwable that is not an Exception only closes the connection. The outer
                    // catch does not handle it, so it leaves downloadUpdate with the state still
                    // Downloading.
                    conn.disconnect()
                    throw e
                }
                conn.disconnect()

                // Post-download file validation (Magic Bytes and Android PackageManager inspection)
                val validationError = validateApkFile(context, tempFile)
                // Most failing branches of validateApkFile already delete the file; the extra
                // delete covers the rest.
                if (validationError != null) {
                    if (tempFile.exists()) tempFile.delete()
                    _downloadState.value = UpdateDownloadState.Error(validationError)
                    return@withContext
                }

                // Rename downloaded temp file to final fixed filename
                if (!tempFile.renameTo(finalApkFile)) {
                    // When renameTo reports failure, copying with overwrite and then deleting the
                    // temp file produces the same final file.
                    tempFile.copyTo(finalApkFile, overwrite = true)
                    tempFile.delete()
                }

                // Report the completed download to the server
                notifyDownloadTracked(context, targetVersionCode)

                // ReadyToInstall is emitted only after the tracking POST has returned or timed
                // out.
                _downloadState.value = UpdateDownloadState.ReadyToInstall(finalApkFile)
            } catch (e: Exception) {
                Log.e(TAG, "Download error", e)
                _downloadState.value = UpdateDownloadState.Error(e.localizedMessage ?: "Ошибка скачивания")
            }
        }
    }

    /**
     * Fire and forget background POST notification to WP REST to increment the download counter.
     */
    private fun notifyDownloadTracked(context: Context, versionCode: Int) {
        // Sends a POST with a hand-built JSON body on the caller's thread, so the download waits
        // for it within its 5-second timeouts. Any failure, including an unreachable server, is
        // swallowed.
        try {
            val apiUrl = URL("https://updates.example/wp-json/pawyume/v1/track-download")
            val conn = apiUrl.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("User-Agent", "PawyumeApp/${AppVersionHelper.getVersionName(context)} (${AppVersionHelper.getVersionCode(context)})")
            
            // For version code 42 the body is {"version_code":42,"source":"in_app_update"}.
            val payload = "{\"version_code\":$versionCode,\"source\":\"in_app_update\"}"
            conn.outputStream.use { os ->
                os.write(payload.toByteArray(Charsets.UTF_8))
            }
            conn.responseCode // Execute request
            conn.disconnect()
        } catch (_: Exception) {
            // Fail silently in background
        }
    }

    /**
     * Verifies that the downloaded file is an actual parsable standard Android APK file.
     * Returns null if valid, or a clear, actionable error message string if invalid.
     */
    private fun validateApkFile(context: Context, file: File): String? {
        // The checks run in order: size, header bytes, package parse, then signer match. The first
        // failure returns its message, and null means the file passed all checks.
        if (!file.exists() || file.length() == 0L) {
            return "Файл пуст или не существует"
        }

        // Check minimum APK size threshold (500 KB)
        if (file.length() < 500 * 1024) {
            // Example: a 300 KB file (307,200 bytes) is under the 512,000-byte threshold and is
            // deleted here.
            file.delete()
            return "Размер файла менее 500 КБ. Некорректный APK."
        }

        // Check Magic Bytes at start of downloaded file
        try {
            FileInputStream(file).use { fis ->
                val header = ByteArray(4)
                // read may return fewer than 4 bytes or -1, so each check first confirms enough
                // bytes were actually read.
                val bytesRead = fis.read(header)
                // 1. JPEG magic bytes check (FF D8 FF)
                if (bytesRead >= 3 && header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() && header[2] == 0xFF.toByte()) {
                    file.delete()
                    return "Файл является изображением (JPEG), а не Android APK."
                }
                // 2. PNG magic bytes check (89 50 4E 47)
                if (bytesRead >= 4 && header[0] == 0x89.toByte() && header[1] == 0x50.toByte() && header[2] == 0x4E.toByte() && header[3] == 0x47.toByte()) {
                    file.delete()
                    return "Файл является изображением (PNG), а не Android APK."
                }
                // 3. APK/ZIP magic bytes check (50 4B for PK)
                if (bytesRead >= 4 && header[0] == 0x50.toByte() && header[1] == 0x4B.toByte()) {
                    // File is a valid ZIP structure, safe to proceed
                } else {
                    // Anything that does not start with the PK signature is rejected, including a
                    // read shorter than 4 bytes.
                    file.delete()
                    return "Файл не является валидным ZIP/APK архивом."
                }
            }
        } catch (_: Exception) {
            // Reading error, do secondary verification
        }

        // Try standard native Android package inspection as final verification
        try {
            val pm = context.packageManager
            // A null result means Android could not parse the archive. An exception here is
            // ignored, and the signer check that follows decides.
            val packageInfo = pm.getPackageArchiveInfo(file.absolutePath, 0)
            if (packageInfo == null) {
                file.delete()
                return "Не удалось разобрать пакет APK Android."
            }
        } catch (_: Exception) {
            // Native package parse check exception
        }

        // Confirm the package belongs to this app and carries the same signing certificate as the installed build
        val signatureMatches = try {
            // Any exception while comparing signers counts as a mismatch, so the file is deleted.
            isSignedLikeInstalledApp(context, file)
        } catch (_: Exception) {
            false
        }
        if (!signatureMatches) {
            file.delete()
            return "Подпись APK не совпадает с подписью установленного приложения."
        }

        return null
    }

    private fun isSignedLikeInstalledApp(context: Context, apkFile: File): Boolean {
        val pm = context.packageManager
        // From Android 9, signing certificates are compared through SigningInfo. Older versions
        // use the deprecated signatures array further down. In both cases the archive must carry
        // this app's package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
            if (archive.packageName != context.packageName) return false
            val archiveInfo = archive.signingInfo ?: return false
            val installedInfo = pm.getPackageInfo(context.packageName, flags).signingInfo ?: return false
            // With a single signer, signingCertificateHistory holds the current certificate and
            // earlier rotated ones, so an APK signed after a key rotation still contains the
            // installed signer. With several signers, the full signer set is used.
            val archiveSigners = (if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners else archiveInfo.signingCertificateHistory)?.toSet().orEmpty()
            val installedSigners = installedInfo.apkContentsSigners.orEmpty()
            // Every installed signer must appear among the archive's signers, and an empty
            // installed list gives false.
            return installedSigners.isNotEmpty() && installedSigners.all { it in archiveSigners }
        }
        @Suppress("DEPRECATION")
        val flags = android.content.pm.PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
        if (archive.packageName != context.packageName) return false
        @Suppress("DEPRECATION")
        val archiveSigners = archive.signatures?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val installedSigners = pm.getPackageInfo(context.packageName, flags).signatures.orEmpty()
        // Before Android 9 the two signature sets must be exactly equal, and an empty installed
        // set gives false.
        return installedSigners.isNotEmpty() && archiveSigners == installedSigners.toSet()
    }

    /**
     * Validates whether application is authorized to request package installations (Android 8.0+).
     */
    fun canInstallPackages(context: Context): Boolean {
        // From Android 8.0 the answer depends on the user granting install permission to this app
        // in settings.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true // Permission is implicitly granted under Oreo
        }
    }

    /**
     * Opens Android's system security settings to grant application install permissions.
     */
    fun openInstallPermissionSettings(context: Context) {
        // Below Android 8.0 nothing is opened, in line with canInstallPackages returning true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // Fallback to the general security settings
                val fallback = Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Unlike the first attempt, this fallback is not inside a try, so an exception
                // from it reaches the caller.
                context.startActivity(fallback)
            }
        }
    }

    /**
     * Invokes system APK installer application launching intent leveraging custom FileProvider URI.
     */
    fun installApk(context: Context, apkFile: File): Boolean {
        try {
            // The authority must match a FileProvider declared for this package, and the file must
            // lie within that provider's configured paths; otherwise this throws and the method
            // returns false.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Grant Uri permissions explicitly to avoid Intent resolution failures
            val resInfoList = context.packageManager.queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                // Each activity that can handle the intent gets read access to the URI before it
                // is started.
                context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(intent)
            // True means only that the installer screen was launched, not that installation
            // completed.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch package installer", e)
            return false
        }
    }

    /**
     * Fallback browser download: Opens standard Intent with target APK URL string.
     */
    fun openInBrowser(context: Context, url: String) {
        // Failures such as no app being able to open the URL are only logged, so the caller gets
        // no signal.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open URL in browser", e)
        }
    }

    /** Открывает HTTP-соединение, вручную следуя редиректам (до 5 шагов). */
    private fun openConnectionWithRedirects(urlStr: String, configure: (HttpURLConnection) -> Unit): String? {
        // Each hop opens a new connection. The loop ends on a 2xx body, on any other non-redirect
        // status, or after 5 redirects.
        var url = URL(urlStr)
        var hops = 0
        while (hops < 5) {
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true  // одинарный редирект — системный
            // The caller's settings are applied before responseCode, because request method,
            // headers and timeouts must be set before the connection is made.
            configure(conn)
            val code = conn.responseCode
            if (code in listOf(301, 302, 303, 307, 308)) {
                // A redirect without a Location header makes the whole call return null.
                val loc = conn.getHeaderField("Location") ?: return null
                conn.disconnect()
                // Unlike downloadUpdate, a relative Location is resolved against the current hop's
                // URL.
                url = URL(url, loc)
                hops++
                continue
            }
            if (code in 200..299) {
                // The whole body is read into memory and decoded as UTF-8, Kotlin's default for
                // bufferedReader.
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                return text
            }
            conn.disconnect()
            break
        }
        // Any non-2xx status, or running out of hops, yields null, so fetchUpdateInfoFromNetwork
        // moves on to its next endpoint.
        return null
    }

    /**
     * Dismiss/clear the current update notification state dialog elements locally.
     */
    fun dismissUpdate(context: Context, versionCode: Int) {
        // Clears both the offered update and any download progress. A later checkForUpdates can
        // publish the same version again, though its notification flag stops a repeat
        // notification.
        _updateInfo.value = null
        _downloadState.value = UpdateDownloadState.Idle
    }

    /**
     * Clears current update download state values back to Idle.
     */
    fun resetDownloadState() {
        // Only the download state is reset; updateInfo keeps the offered update.
        _downloadState.value = UpdateDownloadState.Idle
    }
}
