/*
 * Holds fixed timeouts, retry limits, the cookie lifetime, the host page asset name and
 * placeholder tokens.
 */
package com.talnebex.styler.sdk.support

object SDKDefaults {
    const val ADD_TO_CART_TIMEOUT_MS = 4000

    const val OPEN_EVAL_RETRY_DELAY_MS = 500L

    /**
     * At 500 ms apart, 120 attempts span 60,000 ms, the same as WIDGET_INIT_TIMEOUT_MS.
     */
    const val OPEN_EVAL_MAX_ATTEMPTS = 120
    const val WIDGET_CONFIG_TIMEOUT_MS = 10_000

    const val WIDGET_INIT_TIMEOUT_MS   = 60_000L
    const val MODAL_MOUNT_TIMEOUT_MS   = 30_000L

    /**
     * 31,536,000 seconds is 365 days.
     */
    const val COOKIE_MAX_AGE_SECONDS = 31_536_000L
    const val HOST_PAGE_ASSET = "HostPage.html"

    object Token {
        const val LOADER_URL               = "{{LOADER_URL}}"
        const val PRODUCT_CODE             = "{{PRODUCT_CODE}}"
        const val CTA_CLASSES              = "{{CTA_CLASSES}}"
        const val ADD_TO_CART_TIMEOUT_MS   = "{{ADD_TO_CART_TIMEOUT_MS}}"
        const val IDENTITY_COOKIES_JS      = "{{IDENTITY_COOKIES_JS}}"
    }
}
