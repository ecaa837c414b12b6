/*
 * Reads this app's version name and version code from PackageManager, using the flags-object
 * overload on API 33 and later and the deprecated int overload below it, and returns fixed
 * fallback values when the lookup throws.
 */
package com.example.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppVersionHelper {
    fun getVersionName(context: Context): String {
        return try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null or blank versionName also falls back to the same constant string returned on
            // exception.
            pInfo.versionName?.takeIf { it.isNotBlank() } ?: "1.4.1"
        } catch (e: Exception) {
            "1.4.1"
        }
    }

    fun getVersionCode(context: Context): Int {
        return try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode packs versionCodeMajor into its upper 32 bits; toInt keeps only
                // the lower 32 bits, the plain versionCode.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {
            8 // Fallback version code
        }
    }
}
