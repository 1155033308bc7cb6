/*
 * Fetches one store's widget configuration from the data API and returns it as a
 * WidgetConfigResult, or null on failure. fetch builds a GET URL from
 * LoaderResolver.dataApiBaseURL plus the store id and key, and runs it on the IO dispatcher. It
 * reads the first entry of the response's config array and keeps three optional string fields. A
 * non-200 status, missing config, an all-empty result or a thrown exception each end in null.
 */
package com.talnebex.styler.sdk.loading

import android.net.Uri
import com.talnebex.styler.sdk.support.SDKDefaults
import com.talnebex.styler.sdk.support.WidgetConfigKeys
import com.talnebex.styler.sdk.support.ZLog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object WidgetConfigFetcher {

    /**
     * Suspends the caller while the blocking network work runs on Dispatchers.IO, so it can be
     * called from the main thread.
     */
    suspend fun fetch(storeId: String, storeKey: String): WidgetConfigResult? =
        withContext(Dispatchers.IO) {
            // appendEncodedPath adds the path unescaped, while appendQueryParameter
            // percent-encodes storeId and storeKey.
            val url = Uri.parse(LoaderResolver.dataApiBaseURL)
                .buildUpon()
                .appendEncodedPath("v2/styler/store/widgetConfig")
                .appendQueryParameter("storeId", storeId)
                .appendQueryParameter("storeSecret", storeKey)
                .build()
                .toString()

            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod   = "GET"
                    connectTimeout  = SDKDefaults.WIDGET_CONFIG_TIMEOUT_MS
                    readTimeout     = SDKDefaults.WIDGET_CONFIG_TIMEOUT_MS
                    useCaches       = false
                }

                // The finally block disconnects on every exit from this try, including the early
                // null returns.
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        ZLog.error { "widgetConfig: non-200 response (${conn.responseCode})" }
                        return@withContext null
                    }

                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // Only the first element of config is read; a missing array or a non-object
                    // first element gives null.
                    val obj  = json.optJSONArray("config")?.optJSONObject(0)
                    if (obj == null) { ZLog.error { "widgetConfig: no config array in response" }; return@withContext null }

                    val result = WidgetConfigResult(
                        publicSiteURL      = obj.optString("public_site_url").ifEmpty { null },
                        loaderURL          = obj.optString("loader_url").ifEmpty { null },
                        userIdCookieName   = obj.optString(WidgetConfigKeys.USER_ID_COOKIE_KEY).ifEmpty { null }
                    )

                    // A partial result with at least one field set is returned; only an all-null
                    // result is rejected.
                    if (result.publicSiteURL == null && result.loaderURL == null && result.userIdCookieName == null) {
                        ZLog.error { "widgetConfig: no usable fields found" }
                        return@withContext null
                    }

                    result
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                ZLog.error { "widgetConfig fetch failed: ${e.message}" }
                null
            }
        }
}
