/*
 * Holds the three optional widget settings that WidgetConfigFetcher fills, each null when absent.
 */
package com.talnebex.styler.sdk.loading

data class WidgetConfigResult(
    val publicSiteURL: String?,
    val loaderURL: String?,
    val userIdCookieName: String?
)
