package com.example.util

/**
 * An author this user follows.
 *
 * - [id] author id.
 * - [name] display name.
 * - [slug] author slug.
 */
data class SubscribedAuthor(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
)
