package com.example.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import java.util.Locale

/**
 * Hands files that the site links to over to Android's DownloadManager.
 */
object DownloadHelper {
    private const val TAG = "DownloadHelper"

    // Endings of links that lead to a file rather than a page
    private val FILE_EXTENSIONS = setOf(
        "pdf", "zip", "rar", "7z", "tar", "gz", "apk", "epub", "fb2", "cbz", "cbr",
        "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "mp3", "wav", "ogg", "flac",
        "mp4", "mkv", "avi", "mov", "torrent"
    )

    fun isDownloadableUrl(url: String): Boolean {
        val path = Uri.parse(url).path ?: return false
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext in FILE_EXTENSIONS
    }

    /**
     * Enqueues the download with the WebView's cookies and user agent into the public Downloads
     * folder, then reports the file name through [onDownloadStarted].
     */
    fun downloadFile(
        context: Context,
        url: String,
        userAgent: String? = null,
        contentDisposition: String? = null,
        mimetype: String? = null,
        onDownloadStarted: ((String) -> Unit)? = null
    ) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                if (!mimetype.isNullOrBlank()) setMimeType(mimetype)
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            onDownloadStarted?.invoke(fileName)
        } catch (e: Exception) {
            Log.e(TAG, "Download of $url failed", e)
        }
    }
}
