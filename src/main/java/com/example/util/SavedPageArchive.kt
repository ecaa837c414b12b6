/*
 * Describes one saved page archive: source URL, title, file path, save time.
 */
package com.example.util

data class SavedPageArchive(
    val url: String,
    val title: String,
    val filePath: String,
    val timestamp: Long,
    val formattedDate: String
)
