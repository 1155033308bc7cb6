package com.talnebex.styler.sdk.loading

import android.content.Context

import com.talnebex.styler.sdk.TalnebexStylerConfig
import com.talnebex.styler.sdk.TalnebexStylerError
import com.talnebex.styler.sdk.support.SDKDefaults
import com.talnebex.styler.sdk.support.WidgetConfigKeys
import com.talnebex.styler.sdk.support.WidgetSelectors
import com.talnebex.styler.sdk.support.ZLog

/**
 * Reads `HostPage.html` from the SDK assets directory, substitutes
 * placeholders with config values, and returns the completed HTML string.
 *
 * Substitutes:
 *
 *   {{LOADER_URL}}              → loader script URL (HTML-escaped)
 *   {{PRODUCT_CODE}}            → productCode (HTML-escaped)
 *   {{CTA_CLASSES}}             → WidgetSelectors.ctaClasses (HTML-escaped)
 *   {{ADD_TO_CART_TIMEOUT_MS}}  → "4000"
 *   {{IDENTITY_COOKIES_JS}}     → runtime `document.cookie = …` snippet
 *
 * Steps:
 *   1. Load HostPage.html (throw [TalnebexStylerError.HostPageUnavailable] if missing).
 *   2. Substitute loader URL + product code + CTA classes + timeout.
 *   3. Substitute identity cookies.
 */
object HostPageBuilder {

    /**
     * Build the host page HTML for a loader URL + identity bundle.
     *
     * @param context Android context (used only for asset access).
     * @param config Merchant configuration (productCode).
     * @param loaderURL Resolved loader URL.
     * @param clientBrowserId Stable per-installation browser id.
     * @param customerId Optional customer id; null/empty triggers guest cookie
     *   handling.
     * @param userIdCookieName Cookie name for the customer id. Defaults to
     *   "userid1" when null.
     */
    @Throws(TalnebexStylerError::class)
    fun build(
        context: Context,
        config: TalnebexStylerConfig,
        loaderURL: String,
        clientBrowserId: String,
        customerId: String?,
        userIdCookieName: String?,
    ): String {
        // The template loads first, so a missing asset throws HostPageUnavailable before any
        // substitution work.
        val template = loadTemplate(context)
        return substitute(
            template = template,
            config = config,
            loaderURL = loaderURL,
            clientBrowserId = clientBrowserId,
            customerId = customerId,
            userIdCookieName = userIdCookieName,
        )
    }

    private fun loadTemplate(context: Context): String {
        return try {
            // use closes the reader even when readText throws.
            context.assets.open(SDKDefaults.HOST_PAGE_ASSET)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            // Any failure while opening or reading becomes HostPageUnavailable; only the message
            // of the original exception is logged.
            ZLog.error { "HostPage.html not found in assets: ${e.message}" }
            throw TalnebexStylerError.HostPageUnavailable
        }
    }

    private fun substitute(
        template: String,
        config: TalnebexStylerConfig,
        loaderURL: String,
        clientBrowserId: String,
        customerId: String?,
        userIdCookieName: String?,
    ): String {
        val browserCookieName = WidgetConfigKeys.CLIENT_BROWSER_ID_COOKIE
        // Same default as CookieInjector, so both the native and the JS path write the customer
        // cookie under one name.
        val customerCookieName = userIdCookieName ?: WidgetConfigKeys.DEV_USER_ID_COOKIE_NAME

        // Build the IDENTITY_COOKIES_JS body: one `document.cookie` statement
        // per identity cookie, values escaped for a single-quoted JS string.
        val identityJs = buildString {
            append("document.cookie = '")
            append(browserCookieName)
            append('=')
            append(escapeForJSString(clientBrowserId))
            // The emitted JS references a `suffix` variable, so the template must define it before
            // the IDENTITY_COOKIES_JS insertion point.
            append("' + suffix;\n")

            // An empty customerId emits no customer statement, matching CookieInjector's guest
            // handling.
            if (!customerId.isNullOrEmpty()) {
                append("document.cookie = '")
                append(customerCookieName)
                append('=')
                append(escapeForJSString(customerId))
                append("' + suffix;\n")
            }
        }

        // replace swaps every occurrence of each placeholder. IDENTITY_COOKIES_JS is inserted
        // without HTML escaping because it is script body; its values were already escaped for a
        // JS string above.
        return template
            .replace(SDKDefaults.Token.LOADER_URL, escapeForHTMLAttribute(loaderURL))
            .replace(SDKDefaults.Token.PRODUCT_CODE, escapeForHTMLAttribute(config.productCode))
            .replace(SDKDefaults.Token.CTA_CLASSES, escapeForHTMLAttribute(WidgetSelectors.ctaClasses))
            .replace(SDKDefaults.Token.ADD_TO_CART_TIMEOUT_MS, SDKDefaults.ADD_TO_CART_TIMEOUT_MS.toString())
            .replace(SDKDefaults.Token.IDENTITY_COOKIES_JS, identityJs)
    }

    /**
     * Escape a string for a single-quoted JavaScript string literal inside a script element:
     * line terminators and `<` are escaped too, so no value ends the string or the element.
     */
    private fun escapeForJSString(value: String): String = buildString {
        // Example: a\b'c becomes a\\b\'c.
        for (ch in value) {
            when (ch) {
                '\\' -> append("\\\\")
                '\'' -> append("\\'")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\u2028' -> append("\\u2028")
                '\u2029' -> append("\\u2029")
                '<' -> append("\\u003C")
                else -> append(ch)
            }
        }
    }

    /**
     * Escape a string for an HTML attribute value.
     */
    private fun escapeForHTMLAttribute(value: String): String = buildString {
        // Each character is handled once, so an existing & is never escaped twice. Example: a<b &
        // "c" becomes a&lt;b &amp; &quot;c&quot;.
        for (ch in value) {
            when (ch) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(ch)
            }
        }
    }
}
