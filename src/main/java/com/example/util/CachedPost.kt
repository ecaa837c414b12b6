package com.example.util

/**
 * A post kept for offline reading; OfflineSiteManager stores these as JSON.
 */
data class CachedPost(
    val id: String,
    val title: String,
    val link: String,
    val author: String,
    val authorAvatar: String,
    val excerpt: String,
    val date: String,
    val thumbnail: String
)
