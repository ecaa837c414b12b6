/*
 * Carries details of an app update; with all defaults it reports no update available and no forced
 * update.
 */
package com.example.util

data class AppUpdateInfo(
    val isUpdateAvailable: Boolean = false,
    val latestVersionCode: Int = 1,
    val latestVersionName: String = "1.0",
    val apkUrl: String = "",
    val changelog: String = "",
    val forceUpdate: Boolean = false,
    val minVersionCode: Int = 0
)
