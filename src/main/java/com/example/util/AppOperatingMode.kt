package com.example.util

/**
 * Defines the two possible operational network modes for the app.
 */
enum class AppOperatingMode {
    /**
     * AppSession keeps ONLINE once chosen, even if the network later drops.
     */
    ONLINE,
    OFFLINE
}
