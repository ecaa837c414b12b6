/*
 * Suspends until NotificationSyncManager finishes its check, so it must be called from a
 * coroutine.
 */
package com.example.ui

import android.content.Context

import com.example.util.NotificationSyncManager

/**
 * Runs a notification check after a page has finished loading.
 */
suspend fun checkNotificationsAfterPageFinished(context: Context) {
    NotificationSyncManager.performNotificationCheck(context)
}
