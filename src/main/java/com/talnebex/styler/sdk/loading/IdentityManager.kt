package com.talnebex.styler.sdk.loading

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

import java.util.UUID

/**
 * Identity helpers:
 *
 *   - `clientBrowserId()` — `Settings.Secure.ANDROID_ID` cached in
 *     SharedPreferences.
 *   - `resolveCustomerId()` — normalizes an explicit customer id.
 */
object IdentityManager {

    private const val PREFS_NAME = "com.talnebex.styler.sdk"
    private const val KEY_CLIENT_BROWSER_ID = "client-browser-id"

    /**
     * Stable per-installation browser id.
     *
     * Cached in SharedPreferences `com.talnebex.styler.sdk` under
     * `client-browser-id`. On first read we seed with
     * `Settings.Secure.ANDROID_ID`; if that is null/empty, we mint a UUID.
     */
    @SuppressLint("HardwareIds")
    fun clientBrowserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_CLIENT_BROWSER_ID, null)
        // Once cached, the stored value wins even if ANDROID_ID later changes, keeping the id
        // stable.
        if (existing != null) return existing

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // The UUID fallback is minted only once, because it is stored immediately below.
        val seed = if (!androidId.isNullOrEmpty()) androidId else UUID.randomUUID().toString()
        // apply() persists asynchronously, but later reads in this process see the value at once.
        prefs.edit().putString(KEY_CLIENT_BROWSER_ID, seed).apply()
        return seed
    }

    /**
     * Given an explicit override (e.g. `config.userId`), return the value.
     * Guest mode is signalled by null.
     */
    fun resolveCustomerId(explicit: String?): String? = explicit?.ifEmpty { null }
}
