package com.talnebex.styler.sdk.loading

import android.net.Uri
import android.webkit.CookieManager

import com.talnebex.styler.sdk.support.SDKDefaults
import com.talnebex.styler.sdk.support.WidgetConfigKeys
import com.talnebex.styler.sdk.support.ZLog

/**
 * Pre-populate browser identity cookies via `CookieManager`
 * before the host page loads.
 *
 * Sets:
 *     browserID = <as-is>
 *     userid1   = <customerId>
 *
 * Both cookies on the configured `baseURL` host.
 */
object CookieInjector {

    /**
     * Set browser identity cookies. Completion is invoked after the
     * WebView cookie store has been flushed.
     *
     * @param clientBrowserId Stable device-derived id, sent as `browserID=<value>`.
     * @param customerId Optional explicit id. null/empty leaves the customer
     *                   cookie cleared and runs the widget in guest mode.
     * @param userIdCookieName Cookie name for the customer id; defaults to
     *   "userid1".
     */
    fun injectIdentity(
        clientBrowserId: String,
        customerId: String?,
        userIdCookieName: String?,
        baseURL: String,
        completion: () -> Unit,
    ) {
        // Uri.parse does not throw; a relative or malformed baseURL yields a null host instead.
        val host = Uri.parse(baseURL).host
        if (host == null) {
            ZLog.error {
                "CookieInjector: baseURL has no host ($baseURL); skipping identity cookies"
            }
            // Completion still runs on this path, so the caller's load sequence continues without
            // identity cookies.
            completion()
            return
        }

        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)

        val browserCookieName = WidgetConfigKeys.CLIENT_BROWSER_ID_COOKIE
        val customerCookieName = userIdCookieName ?: WidgetConfigKeys.DEV_USER_ID_COOKIE_NAME
        val isSecure = baseURL.startsWith("https://")
        val securePart = if (isSecure) "; Secure" else ""
        val httpsURL = "https://$host"
        val httpURL  = "http://$host"

        // Wipe any stale widget cookies on this host before writing — necessary
        // so guest mode actually beats sticky logged-in cookies.
        val namesToClear = setOf(browserCookieName, customerCookieName, WidgetConfigKeys.DEV_USER_ID_COOKIE_NAME)
        // Each name is expired in three variants (https with Secure, https without, http) so a
        // stale copy set under any of them is replaced. "userid1" is always included, so switching
        // to a custom name still clears the default cookie; the set drops the duplicate when the
        // names match.
        for (name in namesToClear) {
            manager.setCookie(httpsURL, "$name=; Path=/; Max-Age=0; Secure")
            manager.setCookie(httpsURL, "$name=; Path=/; Max-Age=0")
            manager.setCookie(httpURL,  "$name=; Path=/; Max-Age=0")
        }

        // Max-Age 31536000 seconds is 365 days.
        manager.setCookie(
            baseURL,
            "$browserCookieName=$clientBrowserId; Path=/; Max-Age=${SDKDefaults.COOKIE_MAX_AGE_SECONDS}$securePart"
        )
        // An empty customerId writes no customer cookie, leaving the one expired above absent,
        // which is guest mode.
        if (!customerId.isNullOrEmpty()) {
            manager.setCookie(
                baseURL,
                "$customerCookieName=$customerId; Path=/; Max-Age=${SDKDefaults.COOKIE_MAX_AGE_SECONDS}$securePart"
            )
        }

        // Ensure cookies are persisted before the host page loads.
        manager.flush()

        ZLog.debug {
            val customerSummary =
                if (customerId != null) ", $customerCookieName=$customerId" else " (guest)"
            "Identity cookies set: $browserCookieName=$clientBrowserId$customerSummary for $host"
        }

        completion()
    }
}
