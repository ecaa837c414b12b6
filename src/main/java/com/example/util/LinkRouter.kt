package com.example.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Decides which links belong to the site (and stay in the app's WebView) and opens the others in
 * another app.
 */
object LinkRouter {
    // The site's own hosts; a subdomain of one counts as the same site.
    private val OWN_HOSTS = listOf(
        "webapp.example", "home.example", "site.example", "studio-site.example",
        "share-portal.example", "manga-portal.example", "updates.example", "push.example",
        "usage-sync.example"
    )

    /** An http(s) link to one of the site's hosts (App Links, TARGET_URL). */
    fun isOwn(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        return (scheme == "http" || scheme == "https") && inApp(uri)
    }

    /** A link (or origin) on one of the site's hosts, which the WebView keeps. */
    fun inApp(uri: Uri): Boolean {
        val host = uri.host?.lowercase()?.removeSuffix(".") ?: return false
        return OWN_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /** Hands the link to another app, or says that none can open it. */
    fun openOutside(context: Context, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
        }
    }
}
