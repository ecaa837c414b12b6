package com.example.util

import android.content.Context
import android.webkit.JavascriptInterface
import com.example.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge between the website and the native layer: push data,
 * notifications, orientation and immersive mode, author subscriptions,
 * offline cache, app version and usage stats, sharing.
 */
class PawyumeWebAppInterface(
    private val context: Context,
    private val onTargetUrlRequested: (String) -> Unit
) {
    @JavascriptInterface
    fun getDeviceId(): String = PushManager.deviceId(context)

    @JavascriptInterface
    fun getPushToken(): String = PushManager.token(context)

    @JavascriptInterface
    fun getPushKey(): String = PushManager.key(context)

    @JavascriptInterface
    fun setPushKey(key: String?) {
        PushManager.saveKey(context, key ?: "")
    }

    /**
     * Show a native Android notification.
     * Does nothing when both title and message are blank.
     */
    @JavascriptInterface
    fun postNotification(title: String?, message: String?, targetUrl: String?) {
        if (title.isNullOrBlank() && message.isNullOrBlank()) return
        val cleanTitle = if (title.isNullOrBlank()) "PAWYUME" else title
        val cleanMessage = message ?: ""
        val notifId = (System.currentTimeMillis() % 100000).toInt()
        NotificationHelper.showNotification(context, notifId, cleanTitle, cleanMessage, targetUrl)
    }

    /**
     * Manually trigger the background notification check.
     */
    @JavascriptInterface
    fun triggerNotificationCheck() {
        CoroutineScope(Dispatchers.IO).launch {
            NotificationSyncManager.performNotificationCheck(context)
        }
    }

    /**
     * Screen orientation controller; defaults to "portrait".
     */
    @JavascriptInterface
    fun setOrientation(orientation: String?) {
        val cleanMode = orientation ?: "portrait"
        (context as? MainActivity)?.updateOrientation(cleanMode)
    }

    /**
     * Full-screen immersive mode controller.
     */
    @JavascriptInterface
    fun setImmersive(on: Boolean) {
        (context as? MainActivity)?.updateImmersive(on)
    }

    /**
     * Persist a subscribed author in local storage.
     */
    @JavascriptInterface
    fun subscribeAuthor(id: String?, name: String?, slug: String?) {
        val aSlug = slug ?: ""
        val aId = id ?: ""
        val aName = name ?: ""
        if (aName.isNotBlank() || aSlug.isNotBlank()) {
            SubscriptionsManager.saveSubscribedAuthor(context, aId, aName, aSlug)
        }
    }

    /**
     * Unsubscribe author.
     */
    @JavascriptInterface
    fun unsubscribeAuthor(slugOrId: String?) {
        if (!slugOrId.isNullOrBlank()) {
            SubscriptionsManager.removeSubscribedAuthor(context, slugOrId)
        }
    }

    /**
     * Sync the complete subscriptions JSON array.
     * Format: [{"id":"...","name":"...","slug":"..."}]
     */
    @JavascriptInterface
    fun syncSubscriptions(jsonString: String?) {
        if (!jsonString.isNullOrBlank()) {
            SubscriptionsManager.syncSubscribedAuthorsJson(context, jsonString)
        }
    }

    /**
     * Set current logged-in user info.
     */
    @JavascriptInterface
    fun setUserInfo(userId: String?, username: String?) {
        val cleanUser = username?.trim() ?: ""
        val cleanId = userId?.trim() ?: ""

        // The username from the web session cookies takes precedence over the one passed in.
        val cookieUser = SubscriptionsManager.getAuthenticatedUsernameFromCookies()

        if (!cookieUser.isNullOrBlank()) {
            if (!cleanUser.isBlank() && !cleanUser.equals(cookieUser, ignoreCase = true)) {
                // Passed username differs from the session user: ignore it and clear userId.
                android.util.Log.w("PawyumeWebAppInterface", "Ignored foreign username '$cleanUser', session user is '$cookieUser'")
                SubscriptionsManager.clearUserInfo(context)
                SubscriptionsManager.saveUserInfo(context, "", cookieUser)
            } else {
                SubscriptionsManager.saveUserInfo(context, cleanId, cookieUser)
            }
        } else {
            // No session user in cookies; rely on the passed username.
            if (cleanUser.isBlank()) {
                // Logged out or cleared
                SubscriptionsManager.clearUserInfo(context)
            } else {
                SubscriptionsManager.saveUserInfo(context, cleanId, cleanUser)
            }
        }
    }

    /**
     * Get saved username.
     */
    @JavascriptInterface
    fun getCurrentUsername(): String? = SubscriptionsManager.getUsername(context)

    @JavascriptInterface
    fun getCurrentUserId(): String? = SubscriptionsManager.getUserId(context)

    /**
     * Check if author is subscribed.
     */
    @JavascriptInterface
    fun isSubscribed(slugOrName: String?): Boolean {
        if (slugOrName.isNullOrBlank()) return false
        return SubscriptionsManager.isSubscribed(context, slugOrName)
    }

    @JavascriptInterface
    fun getSubscriptionsJson(): String {
        val list = SubscriptionsManager.getSubscribedAuthors(context)
        val array = JSONArray()
        for (a in list) {
            val obj = JSONObject()
            obj.put("id", a.id)
            obj.put("name", a.name)
            obj.put("slug", a.slug)
            array.put(obj)
        }
        return array.toString()
    }

    /**
     * Store article details in the offline cache.
     */
    @JavascriptInterface
    fun savePostToCache(
        id: String?, title: String?, link: String?,
        author: String?, authorAvatar: String?,
        excerpt: String?, date: String?, thumbnail: String?
    ) {
        if (title.isNullOrBlank()) return
        OfflineSiteManager.savePost(
            context,
            id ?: "",
            title,
            link ?: "",
            author ?: "PAWYUME",
            authorAvatar ?: "",
            excerpt ?: "",
            date ?: "",
            thumbnail ?: ""
        )
    }

    @JavascriptInterface
    fun getCachedPostsJson(): String = OfflineSiteManager.getCachedPostsJson(context)

    /**
     * Get list of locally saved page archives.
     */
    @JavascriptInterface
    fun getSavedArchivesJson(): String {
        val archives = OfflineSiteManager.getSavedPageArchives(context)
        val array = JSONArray()
        for (item in archives) {
            val obj = JSONObject()
            obj.put("url", item.url)
            obj.put("title", item.title)
            obj.put("filePath", item.filePath)
            obj.put("timestamp", item.timestamp)
            obj.put("formattedDate", item.formattedDate)
            array.put(obj)
        }
        return array.toString()
    }

    /**
     * Returns if host system is connected to network.
     */
    @JavascriptInterface
    fun isNetworkOnline(): Boolean = OfflineSiteManager.isNetworkConnected(context)

    /**
     * Request the site's home page.
     */
    @JavascriptInterface
    fun reconnectSite() {
        onTargetUrlRequested("https://site.example/")
    }

    @JavascriptInterface
    fun openUrl(url: String?) {
        if (!url.isNullOrBlank()) {
            onTargetUrlRequested(url)
        }
    }

    @JavascriptInterface
    fun checkForAppUpdates() {
        CoroutineScope(Dispatchers.Main).launch {
            AppUpdateManager.checkForUpdates(context, true)
        }
    }

    /**
     * Native flag so the website can tell it runs inside the app.
     */
    @JavascriptInterface
    fun isApp(): Boolean = true

    /** Human-readable version name. */
    @JavascriptInterface
    fun getAppVersionName(): String = AppVersionHelper.getVersionName(context)

    /** Numeric build version (versionCode). */
    @JavascriptInterface
    fun getAppVersionCode(): Int = AppVersionHelper.getVersionCode(context)

    /* ── App usage tracking bridge ── */

    /** Returns usage summary JSON. */
    @JavascriptInterface
    fun getUsageStatsJson(): String = AppUsageTracker.getUsageSummaryJson(context)

    /** Seconds used today. */
    @JavascriptInterface
    fun getTodayUsageSeconds(): Int = AppUsageTracker.getTodaySeconds(context)

    /** Total usage across all days (seconds). */
    @JavascriptInterface
    fun getTotalUsageSeconds(): Long = AppUsageTracker.getTotalAllTimeSeconds(context)

    /** Sync pending usage immediately. */
    @JavascriptInterface
    fun syncUsageStatsNow() {
        AppUsageTracker.syncPendingUsageAsync(context, force = true)
    }

    /**
     * Takes the pending shared image, if any.
     */
    @JavascriptInterface
    fun getSharedImage(): String? = ShareIntake.take()

    @JavascriptInterface
    fun shareText(url: String?) {
        shareText(null, url)
    }

    @JavascriptInterface
    fun shareText(title: String?, url: String?) {
        val link = (url ?: "").trim()
        if (link.isEmpty()) return
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, link)
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val chooser = android.content.Intent.createChooser(send, "Поделиться").apply {
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Ignore missing activity.
        }
    }
}
