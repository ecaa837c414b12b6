package com.example.util

import android.content.Context
import android.util.Log

/**
 * Application Session Manager selecting the session operating mode based on
 * the current network connectivity status.
 */
object AppSession {

    private const val TAG = "AppSession"

    // Cached operating mode; once ONLINE it is kept for the rest of the session.
    private var sessionMode: AppOperatingMode? = null

    /**
     * Synchronized so concurrent callers cannot both evaluate and log a transition.
     */
    @Synchronized
    fun getOperatingMode(context: Context): AppOperatingMode {
        val isConnected = OfflineSiteManager.isNetworkConnected(context)
        
        // Evaluate when not yet set or while OFFLINE, so the session can move from OFFLINE to ONLINE
        // but never from ONLINE back to OFFLINE.
        if (sessionMode == null || sessionMode == AppOperatingMode.OFFLINE) {
            sessionMode = if (isConnected) {
                AppOperatingMode.ONLINE
            } else {
                AppOperatingMode.OFFLINE
            }
            Log.d(TAG, "Application session operating mode: $sessionMode (network available: $isConnected)")
        }
        
        // Never null here, because the branch above assigns it whenever it was null.
        return sessionMode!!
    }

    /**
     * Reads the cached mode without checking the network, and returns false before the first
     * getOperatingMode call.
     */
    fun isOnline(): Boolean {
        return sessionMode == AppOperatingMode.ONLINE
    }

    /**
     * Also false before the first getOperatingMode call, so false does not imply online.
     */
    fun isOffline(): Boolean {
        return sessionMode == AppOperatingMode.OFFLINE
    }
}
