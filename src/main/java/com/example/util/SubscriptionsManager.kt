/*
 * Keeps a local list of subscribed authors and the signed-in user's name and id in one private
 * SharedPreferences file. The author list is stored as a JSON array under one key. Every change
 * reads the whole list through getSubscribedAuthors, edits it in memory and writes it back with
 * saveList. syncSubscribedAuthorsJson replaces that list from a remote JSON payload. getUsername
 * and getUserId read the login cookie on each call, and clear or reset the stored user info when
 * the cookie user is missing or differs from the saved one, so a stored id is returned only while
 * it belongs to the cookie user.
 */
package com.example.util

import android.content.Context
import android.webkit.CookieManager
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object SubscriptionsManager {
    private const val PREFS_NAME = "pawyume_subs_prefs"
    private const val KEY_SUBS = "key_subscribed_authors"
    private const val KEY_USERNAME = "key_username"
    private const val KEY_USER_ID = "key_user_id"

    fun saveSubscribedAuthor(context: Context, id: String, name: String, slug: String) {
        val subs = getSubscribedAuthors(context).toMutableList()
        // A blank slug is derived from the name, so "Jane Doe" becomes "jane-doe". A blank name
        // falls back to the slug.
        val normalizedSlug = slug.ifBlank { name.lowercase().replace(" ", "-") }
        val normalizedName = name.ifBlank { slug }

        // Check if already exists by case-insensitive (derived) slug or by id
        val index = subs.indexOfFirst {
            (normalizedSlug.isNotBlank() && it.slug.equals(normalizedSlug, ignoreCase = true)) ||
            (id.isNotBlank() && it.id == id)
        }
        
        // A matching entry is replaced in place and keeps its old id when the new id is blank, so
        // saving again without an id does not lose it.
        if (index >= 0) {
            val existingId = if (id.isNotBlank()) id else subs[index].id
            subs[index] = SubscribedAuthor(existingId, normalizedName, normalizedSlug)
        } else {
            subs.add(SubscribedAuthor(id, normalizedName, normalizedSlug))
        }
        saveList(context, subs)
    }

    /**
     * Drops each entry whose slug or name equals the argument ignoring case, or whose id equals it
     * exactly, then rewrites the list.
     */
    fun removeSubscribedAuthor(context: Context, slugOrId: String) {
        val subs = getSubscribedAuthors(context).filter {
            !(it.slug.equals(slugOrId, ignoreCase = true) || 
              it.id == slugOrId || 
              it.name.equals(slugOrId, ignoreCase = true))
        }
        saveList(context, subs)
    }

    /**
     * Accepts either a top-level array or an object holding an "authors" array (or else a "subs"
     * array). Parse errors are only printed and leave the stored list as it was.
     */
    fun syncSubscribedAuthorsJson(context: Context, jsonString: String) {
        try {
            val remoteSubs = mutableListOf<SubscribedAuthor>()
            val trimmed = jsonString.trim()
            if (trimmed.startsWith("[")) {
                val jsonArray = JSONArray(trimmed)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i)
                    if (obj != null) {
                        val sId = obj.optString("id", "")
                        val sName = obj.optString("name", "")
                        val sSlug = obj.optString("slug", "")
                        // Objects with neither a name nor a slug are skipped. Kept objects are
                        // stored as given, with no slug derived.
                        if (sName.isNotBlank() || sSlug.isNotBlank()) {
                            remoteSubs.add(
                                SubscribedAuthor(
                                    id = sId,
                                    name = sName,
                                    slug = sSlug
                                )
                            )
                        }
                    } else {
                        // Plain string elements become entries without an id. The name is trimmed
                        // and the slug is derived from it, so " Jane Doe " gives the name "Jane
                        // Doe" and the slug "jane-doe".
                        val sName = jsonArray.optString(i, "")
                        if (sName.isNotBlank()) {
                            remoteSubs.add(
                                SubscribedAuthor(
                                    id = "",
                                    name = sName.trim(),
                                    slug = sName.trim().lowercase().replace(" ", "-")
                                )
                            )
                        }
                    }
                }
            } else if (trimmed.startsWith("{")) {
                val obj = JSONObject(trimmed)
                val arr = obj.optJSONArray("authors") ?: obj.optJSONArray("subs")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val itemObj = arr.optJSONObject(i)
                        if (itemObj != null) {
                            val sId = itemObj.optString("id", "")
                            val sName = itemObj.optString("name", "")
                            val sSlug = itemObj.optString("slug", "")
                            if (sName.isNotBlank() || sSlug.isNotBlank()) {
                                remoteSubs.add(
                                    SubscribedAuthor(
                                        id = sId,
                                        name = sName,
                                        slug = sSlug
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // The stored list is replaced as a whole, not merged, and only when at least one entry
            // was parsed. An empty or unrecognised payload keeps the local list.
            if (remoteSubs.isNotEmpty()) {
                saveList(context, remoteSubs)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty list when nothing is stored or the stored JSON fails to parse.
     * getJSONObject throws on a non-object element, which also gives an empty list.
     */
    fun getSubscribedAuthors(context: Context): List<SubscribedAuthor> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val subsJson = prefs.getString(KEY_SUBS, null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(subsJson)
            val list = mutableListOf<SubscribedAuthor>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    SubscribedAuthor(
                        id = obj.optString("id", ""),
                        name = obj.optString("name", ""),
                        slug = obj.optString("slug", "")
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun isSubscribed(context: Context, slugOrIdOrName: String): Boolean {
        // Blank input returns false before the list is read, so stored entries with blank ids can
        // never match it.
        if (slugOrIdOrName.isBlank()) return false
        val subs = getSubscribedAuthors(context)
        return subs.any {
            it.slug.equals(slugOrIdOrName, ignoreCase = true) ||
            it.id == slugOrIdOrName ||
            it.name.equals(slugOrIdOrName, ignoreCase = true)
        }
    }

    /**
     * Reads the site's cookies from the WebView CookieManager and returns the user name held in
     * the logged-in cookie. Returns null when there is no such cookie or on any error.
     */
    fun getAuthenticatedUsernameFromCookies(): String? {
        return try {
            val cookieManager = CookieManager.getInstance()
            val cookieString = cookieManager.getCookie("https://manga-portal.example") ?: return null
            // Matches the cookie name with or without an underscore suffix and captures its value
            // up to the next semicolon.
            val pattern = "wordpress_logged_in(?:_[a-zA-Z0-9]+)?=([^;]+)".toRegex()
            val match = pattern.find(cookieString)
            match?.groupValues?.get(1)?.trim()?.let { cookieValue ->
                val decoded = try { URLDecoder.decode(cookieValue, "UTF-8") } catch (e: Exception) { cookieValue }
                val parts = decoded.split("|")
                parts.getOrNull(0)?.takeIf { it.isNotBlank() }?.trim()
            }
        } catch (e: Exception) {
            null
        }
    }

    fun clearUserInfo(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .apply()
    }

    /**
     * A blank username clears both keys. With a non-blank id both keys are written. With a blank
     * id, the old id is kept only when the username equals the stored one ignoring case, so an id
     * never stays attached to a different user.
     */
    fun saveUserInfo(context: Context, userId: String, username: String) {
        val cleanUser = username.trim()
        val cleanId = userId.trim()
        if (cleanUser.isEmpty()) {
            clearUserInfo(context)
            return
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val oldUser = prefs.getString(KEY_USERNAME, "") ?: ""
        val editor = prefs.edit().putString(KEY_USERNAME, cleanUser)
        if (cleanId.isNotEmpty()) {
            editor.putString(KEY_USER_ID, cleanId)
        } else {
            if (!cleanUser.equals(oldUser, ignoreCase = true)) {
                editor.remove(KEY_USER_ID)
            }
        }
        editor.apply()
    }

    /**
     * The stored id is returned only when the cookie user matches the saved username. Otherwise
     * the stored info is cleared, or reset to the cookie user without an id, and "" is returned.
     */
    fun getUserId(context: Context): String {
        val cookieUser = getAuthenticatedUsernameFromCookies()
        if (cookieUser.isNullOrBlank()) {
            clearUserInfo(context)
            return ""
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUser = prefs.getString(KEY_USERNAME, "") ?: ""
        if (!savedUser.equals(cookieUser, ignoreCase = true)) {
            saveUserInfo(context, "", cookieUser)
            return ""
        }
        return prefs.getString(KEY_USER_ID, "") ?: ""
    }

    /**
     * Returns the cookie user, or "" when there is none. As a side effect it clears the stored
     * info or updates the saved username to match the cookie.
     */
    fun getUsername(context: Context): String {
        val cookieUser = getAuthenticatedUsernameFromCookies()
        if (cookieUser.isNullOrBlank()) {
            clearUserInfo(context)
            return ""
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUser = prefs.getString(KEY_USERNAME, "") ?: ""
        if (!savedUser.equals(cookieUser, ignoreCase = true)) {
            saveUserInfo(context, "", cookieUser)
        }
        return cookieUser
    }

    /**
     * Writes every entry as an object with id, name and slug, and overwrites the stored array
     * asynchronously through apply().
     */
    private fun saveList(context: Context, list: List<SubscribedAuthor>) {
        val jsonArray = JSONArray()
        list.forEach { s ->
            val obj = JSONObject()
            obj.put("id", s.id)
            obj.put("name", s.name)
            obj.put("slug", s.slug)
            jsonArray.put(obj)
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SUBS, jsonArray.toString())
            .apply()
    }
}
