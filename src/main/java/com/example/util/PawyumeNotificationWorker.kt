/*
 * WorkManager job that runs three steps in order: the fallback notification pull, an update check
 * at most once per six hours, and a pending usage sync. The update-check time is kept in the same
 * preferences file NotificationSyncManager uses, under its own key. Any exception escaping these
 * steps makes WorkManager retry the job.
 */
package com.example.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PawyumeNotificationWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            // 1. Perform in-app notification polling check
            NotificationSyncManager.performNotificationCheck(context, false)
            
            // 2. Check for app updates at most every 6 hours
            val prefs = context.getSharedPreferences("pawyume_prefs", Context.MODE_PRIVATE)
            val lastUpdateCheck = prefs.getLong("bg_update_check_at", 0L)
            val now = System.currentTimeMillis()
            // 6 * 60 * 60 * 1000 = 21,600,000 ms. The time is stored only after checkForUpdates
            // returns normally, so a check that throws runs again on the next attempt.
            if (now - lastUpdateCheck >= 6 * 60 * 60 * 1000L) {
                AppUpdateManager.checkForUpdates(context, false)
                prefs.edit().putLong("bg_update_check_at", now).apply()
            }
            
            // 3. Perform app usage synchronization
            AppUsageTracker.syncPendingUsageAsync(context, false)

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.retry()
        }
    }
}
