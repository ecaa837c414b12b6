/*
 * Measures foreground time in whole seconds between resume and pause calls. It keeps that time in
 * one private SharedPreferences file as per-day, per-hour, all-time and pending counters, and
 * uploads pending totals to a server in the background. onAppResume starts a session timer, and
 * onAppPause ends it, passes the seconds to recordSeconds and then requests a sync. Syncs run one
 * at a time on an IO coroutine scope, post a JSON payload to a primary endpoint and then to a
 * backup one, and on a 2xx reply subtract only the seconds they sent from the pending counter. The
 * object monitor guards the session fields and every read-modify-write of the counters.
 */
package com.example.util

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppUsageTracker {

    private const val TAG = "AppUsageTracker"
    /**
     * The file name shared by every method here; the day, hour and pending keys are built at
     * runtime and live in the same file as the fixed keys below.
     */
    private const val PREFS_NAME = "pawyume_usage_stats_prefs"

    // Endpoints for server sync
    private const val ENDPOINT_USAGE_SYNC = "https://usage-sync.example/wp-json/pawyume/v1/user-activity"
    /**
     * Used only after the first endpoint fails to return a 2xx code; it receives the same body and
     * headers.
     */
    private const val BACKUP_ENDPOINT_SYNC = "https://usage-sync.example/?pawyume_action=record_time"

    // Keys for storage
    private const val KEY_INSTALL_UUID = "key_install_uuid"
    private const val KEY_TOTAL_SECONDS_ALL_TIME = "key_total_seconds_all_time"
    /**
     * Wall-clock milliseconds of the last successful sync; the default of 0 makes the elapsed-time
     * check pass on the first sync.
     */
    private const val KEY_LAST_SYNC_TIMESTAMP = "key_last_sync_timestamp"

    // Debounce threshold: minimum interval between syncs (15 minutes) unless forced or enough seconds are pending
    private const val MIN_SYNC_INTERVAL_MS = 900000L

    /**
     * Meaningful only while isTracking is true; it comes from elapsedRealtime, which is monotonic
     * and keeps counting in deep sleep, so wall-clock changes don't alter session length.
     */
    private var sessionStartTimeRealtime: Long = 0L
    /**
     * Read and written only inside the synchronized resume and pause methods, so one resume/pause
     * pair opens and closes exactly one session.
     */
    private var isTracking = false

    /**
     * There is no cancellation. Syncs hold [syncLock] one at a time, so a sync reads the pending
     * seconds only after the one before it has taken off what it sent.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Held across the whole check, build, send and update sequence of a sync; an early
     * return@launch still reaches the finally block that unlocks it.
     */
    private val syncLock = Mutex()

    /**
     * Call when the application moves to the foreground
     */
    @Synchronized
    fun onAppResume(context: Context) {
        // A second resume while already tracking is ignored, so the session start is not moved
        // forward.
        if (!isTracking) {
            isTracking = true
            sessionStartTimeRealtime = SystemClock.elapsedRealtime()
            Log.d(TAG, "Usage tracking resumed at realtime $sessionStartTimeRealtime")
        }
    }

    /**
     * Call when the application moves to background
     */
    @Synchronized
    fun onAppPause(context: Context) {
        // A pause with no open session does nothing, including no sync request.
        if (isTracking) {
            val sessionEndTimeRealtime = SystemClock.elapsedRealtime()
            // Integer division truncates: a session from 10000 ms to 75900 ms gives 65900 / 1000 =
            // 65 seconds, and a session shorter than 1000 ms gives 0 and is dropped, since the
            // leftover fraction is not carried over; a negative difference becomes 0.
            val elapsedSeconds = ((sessionEndTimeRealtime - sessionStartTimeRealtime).coerceAtLeast(0) / 1000).toInt()
            isTracking = false

            // Recording happens on the caller's thread before the sync is launched, so the sync
            // reads the new pending seconds; the sync is requested even for a 0-second session and
            // gets the application context, so the coroutine does not hold the caller's context.
            if (elapsedSeconds > 0) {
                recordSeconds(context, elapsedSeconds)
            }

            // Put a background sync to the server if connected
            syncPendingUsageAsync(context.applicationContext, force = false)
        }
    }

    /**
     * Gets or creates a unique, persistent anonymous identifier for this app installation
     */
    fun getOrCreateInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_INSTALL_UUID, null)
        // A missing or blank stored value is replaced by a new random UUID; apply makes the value
        // visible to later in-memory reads at once, so following calls return the same ID.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_UUID, id).apply()
        }
        return id
    }

    /**
     * Commits local usage records to hourly and daily buckets
     */
    @Synchronized
    fun recordSeconds(context: Context, seconds: Int) {
        // Zero and negative amounts are ignored, so no counter can decrease here.
        if (seconds <= 0) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The whole amount goes to the date and hour at the moment of recording, not spread over
        // the session, so a session running past midnight is credited entirely to the new day.
        val cal = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateKey = dateFormat.format(cal.time)
        val hour = cal.get(Calendar.HOUR_OF_DAY) // 0 - 23

        val dayKey = "day_$dateKey"
        // Hours are unpadded 0 to 23, e.g. at 14:05 the key ends in _14; the summary and sync
        // loops build the same format, so a change here must be matched there.
        val hourKey = "hour_${dateKey}_$hour"
        val pendingSecondsKey = "pending_unsynced_seconds"

        val currentDaySec = prefs.getInt(dayKey, 0)
        val currentHourSec = prefs.getInt(hourKey, 0)
        val pendingSec = prefs.getInt(pendingSecondsKey, 0)
        val totalAllTime = prefs.getLong(KEY_TOTAL_SECONDS_ALL_TIME, 0L)

        // All four counters go through one editor, so they are applied together; the day, hour and
        // pending counters are Ints while the all-time total is a Long.
        prefs.edit()
            .putInt(dayKey, currentDaySec + seconds)
            .putInt(hourKey, currentHourSec + seconds)
            .putInt(pendingSecondsKey, pendingSec + seconds)
            .putLong(KEY_TOTAL_SECONDS_ALL_TIME, totalAllTime + seconds)
            .apply()

        Log.d(TAG, "Recorded $seconds sec. Day: $dateKey (${currentDaySec + seconds}s), Hour: $hour (${currentHourSec + seconds}s)")
    }

    /**
     * Reads the counter recordSeconds builds for the current local date and returns 0 if nothing
     * was recorded today; seconds of an open, not yet paused session are not included.
     */
    fun getTodaySeconds(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateKey = dateFormat.format(Calendar.getInstance().time)
        return prefs.getInt("day_$dateKey", 0)
    }

    /**
     * Like getTodaySeconds, counts only sessions already closed by onAppPause.
     */
    fun getTotalAllTimeSeconds(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_TOTAL_SECONDS_ALL_TIME, 0L)
    }

    /**
     * Builds a rich JSON activity summary of logged usage in last 7 days
     */
    @Throws(JSONException::class)
    fun getUsageSummaryJson(context: Context): String {
        // Writes nothing except possibly a new install ID through getOrCreateInstallId.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val root = JSONObject()
        val daysArray = JSONArray()

        val cal = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // Get stats for last 7 days
        for (i in 0 until 7) {
            val c = cal.clone() as Calendar
            c.add(Calendar.DAY_OF_YEAR, -i)
            val dateStr = dateFormat.format(c.time)
            val dayTotal = prefs.getInt("day_$dateStr", 0)

            val dayObj = JSONObject()
            dayObj.put("date", dateStr)
            dayObj.put("total_seconds", dayTotal)

            // Include hourly distribution breakdown for this day
            val hoursObj = JSONObject()
            for (h in 0 until 24) {
                val hSec = prefs.getInt("hour_${dateStr}_$h", 0)
                // Only hours with usage are included, keyed by the hour as a string such as "9".
                if (hSec > 0) {
                    hoursObj.put(h.toString(), hSec)
                }
            }
            dayObj.put("hours", hoursObj)
            daysArray.put(dayObj)
        }

        root.put("days", daysArray)
        root.put("total_all_time_seconds", getTotalAllTimeSeconds(context))
        root.put("today_seconds", getTodaySeconds(context))
        root.put("install_id", getOrCreateInstallId(context))

        return root.toString()
    }

    /**
     * Spin a background coroutine to sync pending timers with the server.
     * Includes checks for network status, WebView cookie storage session
     */
    fun syncPendingUsageAsync(context: Context, force: Boolean = false) {
        // Returns at once; the work runs on an IO thread, so callers get no result and failures
        // are only logged.
        scope.launch {
            syncLock.lock()
            try {
                // 1. Check Network
                if (!OfflineSiteManager.isNetworkConnected(context)) {
                    Log.d(TAG, "Offline mode - postponing sync.")
                    return@launch
                }

                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val lastSyncTimestamp = prefs.getLong(KEY_LAST_SYNC_TIMESTAMP, 0L)
                val nowTimestamp = System.currentTimeMillis()

                // Rate-Limit debounce checks unless SyncAll is forced
                val pendingSeconds = prefs.getInt("pending_unsynced_seconds", 0)
                // Proceeds if forced, if at least 30 seconds are pending, or if 900000 ms have
                // passed, even with 0 pending. With 20 pending seconds and the last sync 600000 ms
                // ago it is skipped; with 30 pending it proceeds.
                if (!force && pendingSeconds < 30 && (nowTimestamp - lastSyncTimestamp) < MIN_SYNC_INTERVAL_MS) {
                    return@launch
                }

                // 2. Extract cookie header from shared WebView data jar
                val cookieHeader = withContext(Dispatchers.Main) {
                    // The WebView cookies for the sync host are read on the main dispatcher; any
                    // exception there yields null, and sendJsonPayload then sends no Cookie
                    // header.
                    try {
                        CookieManager.getInstance().getCookie("https://usage-sync.example")
                    } catch (ex: Exception) {
                        null
                    }
                }

                // 3. Compile payload
                val installId = getOrCreateInstallId(context)
                val username = SubscriptionsManager.getUsername(context)
                val userId = SubscriptionsManager.getUserId(context)
                val appVersion = AppVersionHelper.getVersionName(context)
                val appVersionCode = AppVersionHelper.getVersionCode(context)

                // pending_seconds is the value read before the debounce check, and the same amount
                // is subtracted after a successful send.
                val payloadObj = JSONObject().apply {
                    put("device_uuid", installId)
                    put("user_id", userId)
                    put("username", username)
                    put("app_version", appVersion)
                    put("app_version_code", appVersionCode)
                    put("timestamp", nowTimestamp)
                    put("pending_seconds", pendingSeconds)
                    put("total_all_time_seconds", getTotalAllTimeSeconds(context))

                    // Send summary of recent hourly stats
                    val recentHist = JSONArray()
                    val cal = Calendar.getInstance()
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    // Unlike getUsageSummaryJson, this history covers today and the two days
                    // before, and days with a zero total are left out entirely.
                    val hCount = 3 // recent 3 days only
                    for (i in 0 until hCount) {
                        val tCal = cal.clone() as Calendar
                        tCal.add(Calendar.DAY_OF_YEAR, -i)
                        val tStr = dateFormat.format(tCal.time)
                        val dTotal = prefs.getInt("day_$tStr", 0)
                        if (dTotal > 0) {
                            val child = JSONObject().apply {
                                put("date", tStr)
                                put("total_seconds", dTotal)
                                val hBreakdown = JSONObject()
                                for (h in 0 until 24) {
                                    val hSec = prefs.getInt("hour_${tStr}_$h", 0)
                                    if (hSec > 0) {
                                        hBreakdown.put(h.toString(), hSec)
                                    }
                                }
                                put("hours", hBreakdown)
                            }
                            recentHist.put(child)
                        }
                    }
                    put("history", recentHist)
                }

                val payloadStr = payloadObj.toString()

                // 4. Send via REST endpoint first (preferred)
                var isSuccess = sendJsonPayload(ENDPOINT_USAGE_SYNC, payloadStr, cookieHeader, appVersion)

                // 5. If REST API failed, trigger fallbacks on query endpoints
                if (!isSuccess) {
                    // The backup gets the identical payload string; any non-2xx reply or exception
                    // from the first endpoint counts as failure and triggers this call.
                    isSuccess = sendJsonPayload(BACKUP_ENDPOINT_SYNC, payloadStr, cookieHeader, appVersion)
                }

                // 6. Update metrics if success
                if (isSuccess) {
                    Log.d(TAG, "Successfully synced user usage data to server ($pendingSeconds sec cleared)")
                    // The pending counter is reduced by the amount sent, so seconds recorded
                    // while the request was in flight stay pending for the next sync.
                    synchronized(AppUsageTracker) {
                        // Synchronizing on the object takes the same monitor as recordSeconds, so
                        // the read and subtract cannot interleave with a recording: 40 sent, 12
                        // recorded meanwhile, 52 stored, 12 left.
                        prefs.edit()
                            .putLong(KEY_LAST_SYNC_TIMESTAMP, nowTimestamp)
                            .putInt("pending_unsynced_seconds", prefs.getInt("pending_unsynced_seconds", 0) - pendingSeconds)
                            .apply()
                    }
                } else {
                    // On failure neither the timestamp nor the pending counter changes, so the
                    // next call passes the debounce whenever 30 or more seconds are pending.
                    Log.w(TAG, "Usage sync response was not 200 OK, keeping pending seconds for next interval")
                }
            } catch (e: Exception) {
                // Catches JSON and other exceptions from building or sending the payload; the lock
                // is still released in finally.
                Log.e(TAG, "Error syncing usage statistics: ${e.message}")
            } finally {
                syncLock.unlock()
            }
        }
    }

    /**
     * Returns true only when the server answers with a status from 200 to 299; the response body
     * is never read, and timeouts, I/O errors and bad URLs all return false.
     */
    private fun sendJsonPayload(urlString: String, json: String, cookieHeader: String?, appVersion: String): Boolean {
        var conn: HttpURLConnection? = null
        var success = false
        try {
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            // Connect and read timeouts are each limited to 8000 ms.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.instanceFollowRedirects = true

            // Headers
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("User-Agent", "PawyumeApp/$appVersion AndroidUsageTracker")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")

            // A null or blank header is omitted rather than sent empty.
            if (!cookieHeader.isNullOrBlank()) {
                conn.setRequestProperty("Cookie", cookieHeader)
            }

            // Write Payload Body
            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(json)
                writer.flush()
            }

            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                success = true
            }
        } catch (e: Exception) {
            // Any failure is treated as an unsuccessful send
        } finally {
            conn?.disconnect()
        }
        return success
    }
}
