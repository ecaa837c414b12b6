/*
 * Polls a server pull endpoint for notifications that push delivery may have missed, shows each
 * new one through NotificationHelper, and records its progress in shared preferences.
 * performNotificationCheck runs on the IO dispatcher and stops early in three cases: PushManager
 * reports push as active, the device key is blank, or the last successful pull was under ten
 * minutes ago. A pull sends the device id, the key and the highest post number seen so far. The
 * post number from the reply and the ids of shown items are then stored, so later pulls resume
 * from there and skip repeats. Every failure is logged and swallowed.
 */
package com.example.util

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object NotificationSyncManager {
    private const val TAG = "NotificationSyncManager"
    private const val PREFS_NAME = "pawyume_prefs"
    private const val KEY_LAST_PULL_TIME = "last_pull_time"
    private const val KEY_LAST_PULL_POST = "last_pull_post"
    private const val KEY_SHOWN_PULL_NIDS = "shown_pull_nids"

    /**
     * Queries the WP REST API fallback poller for notifications when push is inactive.
     * Rate-limited to check no more than once every 10 minutes unless forced.
     */
    suspend fun performNotificationCheck(context: Context, force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        try {
            // Check if push is active. If true, pull is skipped.
            if (PushManager.isPushActive(context)) {
                Log.d(TAG, "Push is active, skipping fallback pull")
                return@withContext
            }

            // The key is trimmed before both the blank check and URL encoding, so a key made only
            // of whitespace counts as missing.
            val devKey = PushManager.key(context).trim()
            if (devKey.isBlank()) {
                Log.d(TAG, "Push key is empty, skipping fallback pull")
                return@withContext
            }

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val lastPullTime = prefs.getLong(KEY_LAST_PULL_TIME, 0L)

            // Rate limit: minimum 10 mins unless forced
            if (!force && (now - lastPullTime < 10 * 60 * 1000L)) {
                Log.d(TAG, "Pull skipped: rate-limited to 10 minutes")
                return@withContext
            }

            val devId = PushManager.deviceId(context)
            // Post cursor sent to the server, 0 when nothing has been stored yet.
            val lastPullPost = prefs.getInt(KEY_LAST_PULL_POST, 0)

            // Both values are URL-encoded so characters such as '&' or '=' in the id or key can't
            // break the query string.
            val encodedDev = URLEncoder.encode(devId, "UTF-8")
            val encodedKey = URLEncoder.encode(devKey, "UTF-8")
            val pullUrl = "https://push.example/wp-json/paw-push/v1/pull?device=$encodedDev&key=$encodedKey&post=$lastPullPost"

            var conn: HttpURLConnection? = null
            try {
                val url = URL(pullUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) PAWYUME-App")
                conn.setRequestProperty("Accept", "application/json, */*")

                val code = conn.responseCode
                // A 401 wipes the stored key via saveKey(""), so every later call stops at the
                // blank-key check until a new key is saved.
                if (code == 401) {
                    Log.w(TAG, "Pull returned 401 Unauthorized, clearing device key")
                    PushManager.saveKey(context, "")
                    return@withContext
                }

                if (code !in 200..299) {
                    Log.w(TAG, "Pull HTTP error: $code")
                    return@withContext
                }

                // use closes the reader even if readText throws. A blank body ends the call
                // without updating the stored cursor or time.
                val responseBodyStr = conn.inputStream.bufferedReader().use { it.readText() }
                if (responseBodyStr.isBlank()) {
                    return@withContext
                }

                val jsonResponse = JSONObject(responseBodyStr)
                // A missing "post" falls back to the current cursor. If the stored value is 40 and
                // the reply says 35, maxOf below still stores 40, so the cursor never moves
                // backwards.
                val maxPostId = jsonResponse.optInt("post", lastPullPost)
                val items = jsonResponse.optJSONArray("items") ?: JSONArray()

                // Deduplication set
                val shownNidsSet = prefs.getStringSet(KEY_SHOWN_PULL_NIDS, emptySet())?.toMutableSet() ?: mutableSetOf()

                // Iterate and show missed pushes
                for (i in 0 until items.length()) {
                    // Array entries that are not JSON objects are skipped.
                    val item = items.optJSONObject(i) ?: continue
                    val nid = item.optString("nid", "").trim()
                    val title = item.optString("title", "PAWYUME")
                    val bodyText = item.optString("body", "")
                    val urlLink = item.optString("url", "").takeIf { it.isNotBlank() }

                    // Deduplication check
                    if (nid.isNotBlank() && shownNidsSet.contains(nid)) {
                        continue
                    }

                    // Items without a nid get a time-derived id below 100000, offset by the item's
                    // index so that items shown in the same millisecond keep their own ids.
                    val notifId = if (nid.isNotBlank()) NotificationHelper.idFor(nid) else ((System.currentTimeMillis() + i) % 100000).toInt()
                    NotificationHelper.showNotification(context, notifId, title, bodyText, urlLink)

                    if (nid.isNotBlank()) {
                        shownNidsSet.add(nid)
                    }
                }

                // Update storage
                // Limit deduplication set size to avoid bloat (keep last 150)
                val finalNidsSet = if (shownNidsSet.size > 150) {
                    // Trimming happens only above 150 entries. It keeps the last 150 in the set's
                    // iteration order.
                    shownNidsSet.toList().takeLast(150).toSet()
                } else {
                    shownNidsSet
                }

                // Time, cursor and seen ids are written in one apply(), so they change together.
                prefs.edit()
                    .putLong(KEY_LAST_PULL_TIME, now)
                    .putInt(KEY_LAST_PULL_POST, maxOf(lastPullPost, maxPostId))
                    .putStringSet(KEY_SHOWN_PULL_NIDS, finalNidsSet)
                    .apply()

                Log.d(TAG, "Pull successful: post=${maxOf(lastPullPost, maxPostId)}, items=${items.length()}")
            } finally {
                // Runs on every exit from the inner try, including the early returns after the
                // response code and body checks.
                conn?.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Notification fallback pull error: ${e.message}", e)
        }
    }
}
