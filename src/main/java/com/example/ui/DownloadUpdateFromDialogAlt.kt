/*
 * Starts an update download by passing the update's APK URL and latest version code to
 * AppUpdateManager.
 */
package com.example.ui

import android.content.Context

import com.example.util.AppUpdateInfo
import com.example.util.AppUpdateManager

internal suspend fun downloadUpdateFromDialogAlt(context: Context, updateInfo: AppUpdateInfo) {
    AppUpdateManager.downloadUpdate(context, updateInfo.apkUrl, updateInfo.latestVersionCode)
}
