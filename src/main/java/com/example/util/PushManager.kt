/*
 * Keeps push state in one private SharedPreferences file: a lazily created device id, the FCM
 * token, a device key, and a flag for whether a non-blank token was received. init registers
 * Firebase if needed, requests the current token asynchronously and subscribes to the "news"
 * topic. Its listener stores a good token through saveToken, or clears the flag through setPushOk.
 * isPushActive reads the flag and the stored token together.
 */
package com.example.util

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID

object PushManager {

    private const val PREFS_NAME   = "pawyume_push"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_PUSH_OK   = "push_ok"      // true = получен непустой FCM-токен
    private const val KEY_DEVICE_KEY = "device_key"
    private const val TAG = "PushManager"

    fun deviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        // A missing or blank id is replaced by a random UUID with its dashes removed and saved, so
        // later calls return the same value.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        // Non-null here, since the stored value was non-blank or was just assigned.
        return id!!
    }

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FCM_TOKEN, "") ?: ""

    fun saveToken(ctx: Context, t: String) {
        // The flag is written alongside the token, so saving a blank token also marks push as
        // unavailable.
        @Suppress("CommitPrefEdits")
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_FCM_TOKEN, t)
            .putBoolean(KEY_PUSH_OK, t.isNotBlank())
            .apply()
    }

    fun key(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DEVICE_KEY, "") ?: ""

    fun saveKey(ctx: Context, k: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_DEVICE_KEY, k).apply()
    }

    /** true если FCM успешно инициализирован и токен получен */
    fun isPushActive(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both conditions must hold; a missing flag or an empty token yields false.
        return prefs.getBoolean(KEY_PUSH_OK, false) && token(ctx).isNotBlank()
    }

    /**
     * Инициализирует FCM. При ошибке помечает пуши как недоступные.
     */
    fun init(ctx: Context) {
        try {
            val apps = FirebaseApp.getApps(ctx)
            // The default app is initialized only when no FirebaseApp is registered yet.
            if (apps.isEmpty()) {
                FirebaseApp.initializeApp(ctx)
            }

            // Запрашиваем текущий токен
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                try {
                    // This runs later, on completion; a failed task, blank result or thrown
                    // exception all end with the flag set to false.
                    if (task.isSuccessful) {
                        val tok = task.result
                        if (!tok.isNullOrBlank()) {
                            saveToken(ctx, tok)
                        } else {
                            setPushOk(ctx, false)
                        }
                    } else {
                        setPushOk(ctx, false)
                    }
                } catch (e: Exception) {
                    setPushOk(ctx, false)
                }
            }

            // Всегда подписываемся на "news"
            FirebaseMessaging.getInstance().subscribeToTopic("news")

        } catch (e: Exception) {
            Log.w(TAG, "Push init failed: ${e.message}")
            setPushOk(ctx, false)
        }
    }

    private fun setPushOk(ctx: Context, ok: Boolean) {
        // Write errors are swallowed so the failure paths that call this cannot throw themselves.
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PUSH_OK, ok).apply()
        } catch (_: Exception) {}
    }
}
