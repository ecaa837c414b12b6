/*
 * Keeps offline copies of the site under the app's files directory and one private preferences
 * file. These are web archives (.mht) of pages shown in a WebView, a registry of those archives,
 * and a small cache of post summaries. saveSiteArchive strips loading overlays with injected
 * JavaScript, saves the page and rewrites any leftover loader element as hidden. It then records
 * the time, path and registry entry, and for home-like URLs copies the file over the main archive.
 * getOfflineStartupUri chooses what to load offline: a page's own archive, then the main archive,
 * then any archive, then a bundled asset. The post cache and the registry are JSON arrays stored
 * as strings, newest first, each with a size cap.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object OfflineSiteManager {
    private const val PREFS_NAME = "pawyume_offline_prefs"
    private const val KEY_LAST_UPDATE = "key_last_site_update"
    private const val KEY_CACHED_POSTS = "key_cached_posts_json"
    private const val KEY_LAST_ARCHIVE_TIME = "key_last_archive_time"
    private const val KEY_ARCHIVE_PATH = "key_archive_file_path"
    private const val KEY_SAVED_ARCHIVES_REGISTRY = "key_saved_archives_registry_json"

    private const val ARCHIVE_DIR_NAME = "site_archives"
    private const val MAIN_ARCHIVE_FILENAME = "site_archive.mht"

    private const val TAG = "OfflineSiteManager"

    @Volatile
    private var isArchiving = false

    /**
     * Maps a URL to the 32-character lowercase hex MD5 of its normalized form: trimmed,
     * lowercased, one trailing slash removed. So " X/Path/ " and "x/path" give the same archive
     * name page_<hash>.mht.
     */
    fun getUrlHash(url: String): String {
        return try {
            val normalized = url.trim().lowercase().removeSuffix("/")
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(normalized.toByteArray(Charsets.UTF_8))
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Used if MD5 can't be obtained: the string hash with '-' turned into 'n', so -123
            // becomes n123 and the file name has no minus sign.
            url.hashCode().toString().replace("-", "n")
        }
    }

    /**
     * Returns a self-invoking script in four steps. It asks the page's loader object to hide
     * itself, then hides and removes overlay elements matched by a fixed list of selectors. Next
     * it clears loading classes from body and html and forces common content containers visible.
     * Last it adds a style block so overlays inserted later stay hidden. Each step has its own
     * try/catch, so one failing selector doesn't stop the rest. The style block is looked up by
     * its element id first, so repeated runs don't stack copies.
     */
    fun getPreloaderPurgeJs(): String {
        return """
        (function() {
            try {
                if (window.pawLoader && typeof window.pawLoader.hide === 'function') {
                    try { window.pawLoader.hide(true); } catch(e) {}
                }
                var loaderSelectors = [
                    '#paw-loader',
                    '[id*="paw-loader"]',
                    '.pawl-box',
                    '.pawl-wrap',
                    '.pawl-svg',
                    '.pawl-glow',
                    '.pawl-pad',
                    '.pawl-outline',
                    '[class*="pawl-"]',
                    '#paw-loader-css',
                    '#paw-loader-js',
                    '#wp-page-loader',
                    '.loader-wrap',
                    '#wp_loading_page',
                    '#preloader',
                    '.preloader',
                    '.page-preloader',
                    '#page-preloader',
                    '.loader',
                    '#loader',
                    '.spinner',
                    '#spinner',
                    '.loading-mask',
                    '.ksv-loader',
                    '.ajax-loader',
                    '.site-loader',
                    '.site-preloader',
                    '[class*="preloader"]',
                    '[id*="preloader"]',
                    '[class*="page-loader"]',
                    '[id*="page-loader"]'
                ];
                loaderSelectors.forEach(function(sel) {
                    try {
                        var els = document.querySelectorAll(sel);
                        for (var i = 0; i < els.length; i++) {
                            var el = els[i];
                            el.style.setProperty('display', 'none', 'important');
                            el.style.setProperty('opacity', '0', 'important');
                            el.style.setProperty('visibility', 'hidden', 'important');
                            el.style.setProperty('pointer-events', 'none', 'important');
                            el.style.setProperty('z-index', '-9999', 'important');
                            if (el.parentNode) {
                                el.parentNode.removeChild(el);
                            }
                        }
                    } catch(e) {}
                });
                if (document.body) {
                    document.body.classList.remove('loading', 'preloader-active', 'site-loading', 'page-loading', 'wp-loading', 'body-loaded', 'is-boot', 'is-on');
                    document.body.style.setProperty('overflow', 'auto', 'important');
                    document.body.style.setProperty('opacity', '1', 'important');
                    document.body.style.setProperty('visibility', 'visible', 'important');
                    document.body.style.setProperty('pointer-events', 'auto', 'important');
                }
                if (document.documentElement) {
                    document.documentElement.classList.remove('loading', 'preloader-active', 'site-loading', 'page-loading', 'is-boot', 'is-on');
                    document.documentElement.style.setProperty('overflow', 'auto', 'important');
                    document.documentElement.style.setProperty('opacity', '1', 'important');
                    document.documentElement.style.setProperty('visibility', 'visible', 'important');
                }
                var contentSelectors = [
                    '#content',
                    '#main',
                    'main',
                    '#page',
                    '.site-content',
                    '.page-wrap',
                    '#wrapper',
                    '.site-inner',
                    'article',
                    '.entry-content',
                    '.post'
                ];
                contentSelectors.forEach(function(sel) {
                    try {
                        var el = document.querySelector(sel);
                        if (el) {
                            el.style.setProperty('display', 'block', 'important');
                            el.style.setProperty('opacity', '1', 'important');
                            el.style.setProperty('visibility', 'visible', 'important');
                            el.style.setProperty('pointer-events', 'auto', 'important');
                        }
                    } catch(e) {}
                });
                if (!document.getElementById('paw-offline-content-override')) {
                    var style = document.createElement('style');
                    style.id = 'paw-offline-content-override';
                    style.textContent = `
                        #paw-loader, [id*="paw-loader"], .pawl-box, .pawl-wrap, .pawl-svg, .pawl-glow, .pawl-pad, .pawl-outline, [class*="pawl-"],
                        #wp-page-loader, .loader-wrap, #wp_loading_page, #preloader, .preloader, 
                        .page-preloader, #page-preloader, .loader, #loader, .spinner, #spinner, 
                        .loading-mask, .ksv-loader, .ajax-loader, .site-loader, .site-preloader {
                            display: none !important;
                            opacity: 0 !important;
                            visibility: hidden !important;
                            pointer-events: none !important;
                            z-index: -9999 !important;
                        }
                        body, html, #page, #content, #main, main, .site-content, .page-wrap, #wrapper, article {
                            display: block !important;
                            opacity: 1 !important;
                            visibility: visible !important;
                            pointer-events: auto !important;
                            min-height: auto !important;
                        }
                        body {
                            overflow-y: auto !important;
                        }
                    `;
                    (document.head || document.documentElement).appendChild(style);
                }
            } catch(err) {
                console.error('Loader purge error:', err);
            }
        })();
        """.trimIndent()
    }

    /**
     * Generates a web archive of the current page loaded in the WebView.
     */
    fun saveSiteArchive(webView: WebView, context: Context, onComplete: ((Boolean, String?) -> Unit)? = null) {
        // Returns without calling onComplete when an archive is already in progress.
        if (isArchiving) return
        val currentUrl = webView.url ?: ""
        if (currentUrl.isBlank() || currentUrl.startsWith("file://")) {
            onComplete?.invoke(false, null)
            return
        }

        // The flag is cleared in the saveWebArchive callback or in the catch below. The early
        // returns above happen before it is set.
        isArchiving = true
        val currentTitle = webView.title ?: "PAWYUME"

        // Ensure we inject the purge CSS and JS before archiving to strip the preloader!
        val purgeJs = getPreloaderPurgeJs()
        // The script's result is ignored. The 300 ms delay on the main looper gives the page time
        // to apply the removals before the snapshot, and keeps the WebView calls on the main
        // thread.
        webView.evaluateJavascript(purgeJs) { _ ->
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // Archives live in filesDir/site_archives, the folder the lookup methods and
                    // isSavedArchiveFile read.
                    val archiveDir = File(context.filesDir, ARCHIVE_DIR_NAME)
                    if (!archiveDir.exists()) {
                        archiveDir.mkdirs()
                    }

                    val urlHash = getUrlHash(currentUrl)
                    // The name comes from the URL hash, so saving the same page again overwrites
                    // its earlier archive instead of adding a file.
                    val filename = "page_$urlHash.mht"
                    val archiveFile = File(archiveDir, filename)
                    val targetPath = archiveFile.absolutePath

                    // With autoname set to false, targetPath is the exact file name. The callback
                    // receives the saved path, or null when saving failed.
                    webView.saveWebArchive(targetPath, false) { savedPath ->
                        isArchiving = false
                        if (!savedPath.isNullOrBlank()) {
                            // Post-process the saved archive file to mark the preloader element as hidden
                            try {
                                val file = File(savedPath)
                                if (file.exists()) {
                                    var content = file.readText(Charsets.UTF_8)
                                    var changed = false

                                    // If #paw-loader element is still present in raw DOM, AND has not been purged yet, hide it
                                    if (content.contains("paw-loader") && !content.contains("paw-offline-purged")) {
                                        content = content
                                            .replace("id=\"paw-loader\"", "id=\"paw-loader\" data-purged=\"paw-offline-purged\" style=\"display:none!important;visibility:hidden!important;opacity:0!important;pointer-events:none!important;z-index:-9999!important;\"")
                                            .replace("id='paw-loader'", "id='paw-loader' data-purged='paw-offline-purged' style='display:none!important;visibility:hidden!important;opacity:0!important;pointer-events:none!important;z-index:-9999!important;'")
                                        changed = true
                                    }

                                    if (changed) {
                                        file.writeText(content, Charsets.UTF_8)
                                    }
                                }
                            } catch (postEx: Exception) {
                                // fail silently to keep original archive
                            }

                            // One timestamp feeds both the preferences and the registry, so both
                            // show the same save time.
                            val timestamp = System.currentTimeMillis()
                            saveLastArchiveTimestamp(context, timestamp)
                            saveLastArchivePath(context, savedPath)
                            
                            // Register in persistent registry of saved pages
                            registerSavedArchive(context, currentUrl, currentTitle, savedPath, timestamp)
                            
                            // If this is the home page, sync it as the default local copy
                            val isHome = currentUrl.removeSuffix("/").endsWith("studio-site.example") ||
                                    currentUrl.contains("/page/") ||
                                    currentUrl.endsWith("/feed")
                            if (isHome) {
                                try {
                                    val mainFile = File(archiveDir, MAIN_ARCHIVE_FILENAME)
                                    val newArchive = File(savedPath)
                                    if (newArchive.exists()) {
                                        // A copy, not a move, so the page's own archive stays
                                        // where its registry entry points.
                                        newArchive.copyTo(mainFile, overwrite = true)
                                    }
                                } catch (eCopy: Exception) {
                                    eCopy.printStackTrace()
                                }
                            }
                            
                            Log.d(TAG, "Page web archive saved successfully to: $savedPath for $currentUrl")
                            // onComplete runs after all bookkeeping, with the saved path.
                            onComplete?.invoke(true, savedPath)
                        } else {
                            Log.w(TAG, "WebView.saveWebArchive returned null/empty path")
                            onComplete?.invoke(false, null)
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures before saveWebArchive is called and clears the flag so a
                    // later call can start. Code inside the archive callback runs later and isn't
                    // covered by this try.
                    isArchiving = false
                    Log.e(TAG, "Error generating web archive", e)
                    onComplete?.invoke(false, null)
                }
            }, 300)
        }
    }

    /**
     * Finds the local .mht file URI for a specific target URL, if it has been saved.
     */
    fun getSavedArchiveForUrl(context: Context, url: String): String? {
        val normalizedUrl = url.trim().lowercase().removeSuffix("/")
        val archiveDir = File(context.filesDir, ARCHIVE_DIR_NAME)
        if (!archiveDir.exists()) return null
        
        // Exact hash match
        val urlHash = getUrlHash(normalizedUrl)
        val exactFile = File(archiveDir, "page_$urlHash.mht")
        if (exactFile.exists() && exactFile.length() > 0) {
            return "file://${exactFile.absolutePath}"
        }
        
        // Fallback: search in registry for path equivalence or partial matches
        val registry = getSavedPageArchives(context)
        // find returns the first match in registry order, which puts the most recently added
        // entries first.
        val match = registry.find { archive ->
            archive.url.removeSuffix("/") == normalizedUrl ||
                    archive.url.contains(normalizedUrl) ||
                    normalizedUrl.contains(archive.url)
        }
        if (match != null) {
            val matchFile = File(match.filePath)
            if (matchFile.exists() && matchFile.length() > 0) {
                return "file://${matchFile.absolutePath}"
            }
        }
        
        // If it's the home page, fallback to the main MHT archive
        if (normalizedUrl.endsWith("studio-site.example")) {
            val mainFile = File(archiveDir, MAIN_ARCHIVE_FILENAME)
            if (mainFile.exists() && mainFile.length() > 0) {
                return "file://${mainFile.absolutePath}"
            }
        }
        return null
    }

    /** Whether [fileUrl] names a file inside the app's folder of saved page archives. */
    fun isSavedArchiveFile(context: Context, fileUrl: String): Boolean {
        // Both sides are resolved to canonical paths, so '..' segments and symlinks are resolved
        // before comparing. The folder path plus a separator is required as a prefix, so the
        // folder itself or a sibling such as site_archives2 gives false. A URI without a path also
        // gives false.
        val path = android.net.Uri.parse(fileUrl).path ?: return false
        val archiveDir = File(context.filesDir, ARCHIVE_DIR_NAME).canonicalPath
        return File(path).canonicalPath.startsWith(archiveDir + File.separator)
    }

    /**
     * True when the main archive has content or any .mht file exists. listFiles returns null for a
     * missing folder, which isNullOrEmpty treats as none.
     */
    fun hasSavedArchive(context: Context): Boolean {
        val archiveDir = File(context.filesDir, ARCHIVE_DIR_NAME)
        val mainFile = File(archiveDir, MAIN_ARCHIVE_FILENAME)
        if (mainFile.exists() && mainFile.length() > 0) return true
        val files = archiveDir.listFiles { _, name -> name.endsWith(".mht") }
        return !files.isNullOrEmpty()
    }

    /**
     * Tries the non-empty main archive first, then the first .mht file from listFiles, then the
     * bundled asset, so a string is always returned. listFiles has no fixed order, so with several
     * files it is not defined which one comes back.
     */
    fun getSavedArchiveUri(context: Context): String {
        val archiveDir = File(context.filesDir, ARCHIVE_DIR_NAME)
        val mainFile = File(archiveDir, MAIN_ARCHIVE_FILENAME)
        if (mainFile.exists() && mainFile.length() > 0) {
            return "file://${mainFile.absolutePath}"
        }
        val files = archiveDir.listFiles { _, name -> name.endsWith(".mht") }
        if (!files.isNullOrEmpty()) {
            return "file://${files[0].absolutePath}"
        }
        return OFFLINE_ASSET_URL
    }

    /**
     * Applies the same loader-hiding rewrite as saveSiteArchive to every stored .mht file. Files
     * that lack the loader or already carry the marker are left untouched. A file that can't be
     * read or written is skipped without stopping the loop, and a failure listing the folder ends
     * the call quietly.
     */
    fun sanitizeExistingArchives(context: Context) {
        try {
            val archiveDir = File(context.filesDir, ARCHIVE_DIR_NAME)
            if (!archiveDir.exists()) return
            val files = archiveDir.listFiles { _, name -> name.endsWith(".mht") } ?: return
            for (file in files) {
                try {
                    var content = file.readText(Charsets.UTF_8)
                    if (content.contains("paw-loader") && !content.contains("paw-offline-purged")) {
                        content = content
                            .replace("id=\"paw-loader\"", "id=\"paw-loader\" data-purged=\"paw-offline-purged\" style=\"display:none!important;visibility:hidden!important;opacity:0!important;pointer-events:none!important;z-index:-9999!important;\"")
                            .replace("id='paw-loader'", "id='paw-loader' data-purged='paw-offline-purged' style='display:none!important;visibility:hidden!important;opacity:0!important;pointer-events:none!important;z-index:-9999!important;'")
                        file.writeText(content, Charsets.UTF_8)
                    }
                } catch (ex: Exception) {
                    // Skip
                }
            }
        } catch (e: Exception) {
            // Skip
        }
    }

    /**
     * Every archive is sanitized before one is picked, so whichever file is returned has had the
     * rewrite. A null or blank target skips straight to getSavedArchiveUri.
     */
    fun getOfflineStartupUri(context: Context, targetUrl: String? = null): String {
        sanitizeExistingArchives(context)
        if (!targetUrl.isNullOrBlank()) {
            val urlMatch = getSavedArchiveForUrl(context, targetUrl)
            if (urlMatch != null) return urlMatch
        }
        return getSavedArchiveUri(context)
    }

    /**
     * Prefers the archive time and falls back to the last-update time, which saveCachedPosts also
     * writes. With neither set it returns a fixed text. Times are shown as day.month hour:minute
     * in the default locale.
     */
    fun getLastArchiveTimestampFormatted(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val time = prefs.getLong(KEY_LAST_ARCHIVE_TIME, 0L)
        if (time == 0L) {
            val fallback = prefs.getLong(KEY_LAST_UPDATE, 0L)
            if (fallback == 0L) return "Нет сохраненной копии"
            val format = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
            return "Сохранено: ${format.format(Date(fallback))}"
        }
        val format = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
        return "Сохранено: ${format.format(Date(time))}"
    }

    /**
     * Writes both keys, so after any archive the formatter shows the archive time rather than the
     * fallback.
     */
    private fun saveLastArchiveTimestamp(context: Context, timestamp: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_LAST_ARCHIVE_TIME, timestamp)
            .putLong(KEY_LAST_UPDATE, timestamp)
            .apply()
    }

    private fun saveLastArchivePath(context: Context, path: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_ARCHIVE_PATH, path).apply()
    }

    /**
     * Inserts or replaces by URL or file path. A match is replaced at its current position;
     * otherwise the entry goes to the front, and take(100) drops entries from the tail. A blank
     * title, or the default title that saveSiteArchive substitutes, is replaced by a fixed page
     * label.
     */
    private fun registerSavedArchive(context: Context, url: String, title: String, filePath: String, timestamp: Long) {
        try {
            val existing = getSavedPageArchives(context).toMutableList()
            val trimmedUrl = url.trim()
            val matchIdx = existing.indexOfFirst { it.url == trimmedUrl || it.filePath == filePath }
            
            // The display date is formatted once here and stored with the entry.
            val formatter = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
            val newEntry = SavedPageArchive(
                url = trimmedUrl,
                title = if (title.isNotBlank() && title != "PAWYUME") title else "Страница PAWYUME",
                filePath = filePath,
                timestamp = timestamp,
                formattedDate = formatter.format(Date(timestamp))
            )
            
            if (matchIdx >= 0) {
                existing[matchIdx] = newEntry
            } else {
                existing.add(0, newEntry)
            }
            
            // Limit registry size to 100 pages
            val finalRegistry = existing.take(100)
            
            val array = JSONArray()
            finalRegistry.forEach { entry ->
                val obj = JSONObject()
                obj.put("url", entry.url)
                obj.put("title", entry.title)
                obj.put("filePath", entry.filePath)
                obj.put("timestamp", entry.timestamp)
                obj.put("formattedDate", entry.formattedDate)
                array.put(obj)
            }
            
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The whole registry is rewritten as one JSON string. On any exception the stack trace
            // is printed and the stored registry is left as it was.
            prefs.edit().putString(KEY_SAVED_ARCHIVES_REGISTRY, array.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A missing key gives an empty list. Any parse failure, including an element that is not an
     * object, discards the whole list and returns empty. Missing fields default to empty strings
     * or 0.
     */
    fun getSavedPageArchives(context: Context): List<SavedPageArchive> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_SAVED_ARCHIVES_REGISTRY, null) ?: return emptyList()
        return try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<SavedPageArchive>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    SavedPageArchive(
                        url = obj.optString("url", ""),
                        title = obj.optString("title", ""),
                        filePath = obj.optString("filePath", ""),
                        timestamp = obj.optLong("timestamp", 0L),
                        formattedDate = obj.optString("formattedDate", "")
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Posts with a blank title are ignored. An entry matching by id, or by non-blank link, is
     * replaced in place; otherwise the post goes to the front and take(50) drops the tail. A blank
     * id becomes the current millis as a string, a blank author a default name, and a blank date
     * today as day.month.year.
     */
    fun savePost(
        context: Context,
        id: String,
        title: String,
        link: String,
        author: String,
        authorAvatar: String,
        excerpt: String,
        date: String,
        thumbnail: String
    ) {
        if (title.isBlank()) return
        try {
            // On an empty cache getCachedPosts returns the two starter posts, so the first saved
            // post is stored together with them.
            val currentList = getCachedPosts(context).toMutableList()
            
            // Unique merge logic: match by id or matching link
            val idx = currentList.indexOfFirst { it.id == id || (link.isNotBlank() && it.link == link) }
            
            val newPost = CachedPost(
                id = if (id.isBlank()) System.currentTimeMillis().toString() else id,
                title = title,
                link = link,
                author = if (author.isBlank()) "PAWYUME" else author,
                authorAvatar = authorAvatar,
                excerpt = excerpt,
                date = date.ifBlank {
                    val format = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    format.format(Date())
                },
                thumbnail = thumbnail
            )
            
            if (idx >= 0) {
                currentList[idx] = newPost
            } else {
                currentList.add(0, newPost)
            }
            
            // Keep max 50 cached posts
            val cappedList = currentList.take(50)
            saveCachedPosts(context, cappedList)
        } catch (e: Exception) {
            // On failure the stack trace is printed and the stored cache is left unchanged.
            e.printStackTrace()
        }
    }

    /**
     * An unset, blank, unparseable or empty cache yields the starter posts instead of an empty
     * list, so callers always get at least two entries. A parse error partway through also
     * discards what was read so far.
     */
    fun getCachedPosts(context: Context): List<CachedPost> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_CACHED_POSTS, null)
        if (!jsonStr.isNullOrBlank()) {
            try {
                val array = JSONArray(jsonStr)
                val list = mutableListOf<CachedPost>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        CachedPost(
                            id = obj.optString("id", ""),
                            title = obj.optString("title", ""),
                            link = obj.optString("link", ""),
                            author = obj.optString("author", "PAWYUME"),
                            authorAvatar = obj.optString("authorAvatar", ""),
                            excerpt = obj.optString("excerpt", ""),
                            date = obj.optString("date", ""),
                            thumbnail = obj.optString("thumbnail", "")
                        )
                    )
                }
                if (list.isNotEmpty()) {
                    return list
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return getDefaultStarterPosts()
    }

    @Throws(JSONException::class)
    fun getCachedPostsJson(context: Context): String {
        val list = getCachedPosts(context)
        val array = JSONArray()
        list.forEach { post ->
            val obj = JSONObject()
            obj.put("id", post.id)
            obj.put("title", post.title)
            obj.put("link", post.link)
            obj.put("author", post.author)
            obj.put("authorAvatar", post.authorAvatar)
            obj.put("excerpt", post.excerpt)
            obj.put("date", post.date)
            obj.put("thumbnail", post.thumbnail)
            array.put(obj)
        }
        return array.toString()
    }

    @Throws(JSONException::class)
    private fun saveCachedPosts(context: Context, list: List<CachedPost>) {
        val array = JSONArray()
        list.forEach { post ->
            val obj = JSONObject()
            obj.put("id", post.id)
            obj.put("title", post.title)
            obj.put("link", post.link)
            obj.put("author", post.author)
            obj.put("authorAvatar", post.authorAvatar)
            obj.put("excerpt", post.excerpt)
            obj.put("date", post.date)
            obj.put("thumbnail", post.thumbnail)
            array.put(obj)
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_CACHED_POSTS, array.toString())
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * True only when the active network advertises the internet capability. A missing manager, no
     * active network or no capabilities all give false.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns the same text as getLastArchiveTimestampFormatted.
     */
    fun getLastUpdateTimeFormatted(context: Context): String = getLastArchiveTimestampFormatted(context)

    /**
     * Two fixed entries used when nothing is cached. Their ids start with "offline-", and their
     * date field is fixed text, not a parsable date.
     */
    private fun getDefaultStarterPosts(): List<CachedPost> = listOf(
        CachedPost(
            id = "offline-1",
            title = "Добро пожаловать в PAWYUME",
            link = "https://studio-site.example/",
            author = "Sample Studio",
            authorAvatar = "",
            excerpt = "Официальное приложение PAWYUME для быстрого доступа к медиа и публикациям.",
            date = "Недавно",
            thumbnail = ""
        ),
        CachedPost(
            id = "offline-2",
            title = "Сообщество PAWYUME",
            link = "https://studio-site.example/community",
            author = "PAWYUME Official",
            authorAvatar = "",
            excerpt = "Следите за новыми публикациями авторов и любимыми материалами.",
            date = "Недавно",
            thumbnail = ""
        )
    )

    /**
     * Bundled fallback page, the last choice of getSavedArchiveUri.
     */
    const val OFFLINE_ASSET_URL = "file:///android_asset/offline.html"
}
