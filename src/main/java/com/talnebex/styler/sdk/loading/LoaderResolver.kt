package com.talnebex.styler.sdk.loading

/**
 * Loader-URL resolution.
 *
 *   - [effectiveLoaderURL] resolves the override-vs-config order.
 *   - [dataApiBaseURL] returns the data-api base used to fetch widget config.
 */
object LoaderResolver {

    /**
     * Resolve the loader URL the WebView should inject.
     *
     * Resolution order:
     *   1. merchant `loaderURLOverride`.
     *   2. widget config loader URL.
     *
     * Returns null if neither is available.
     */
    fun effectiveLoaderURL(
        override: String?,
        widgetConfigLoaderURL: String?,
    ): String? {
        // An empty override counts as absent and falls through to the widget config value.
        if (!override.isNullOrEmpty()) return override
        // An empty config value also yields null, so callers never receive an empty string.
        return if (widgetConfigLoaderURL.isNullOrEmpty()) null else widgetConfigLoaderURL
    }

    /**
     * The data-api base URL used for the widget-config HTTP call.
     *
     * The dev data-api base, unless the JVM system property `talnebex.dataApiBaseURL` points it
     * elsewhere (such as the stubs/ server on this machine).
     */
    val dataApiBaseURL: String
        get() = System.getProperty("talnebex.dataApiBaseURL") ?: "https://data-api.dev.example"
}
