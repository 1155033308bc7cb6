package com.talnebex.styler.sdk.loading

/** Default no-op [AuthTokenProviding] used when `authTokenProvider` is null. */
internal object NoAuth : AuthTokenProviding {
    /**
     * Always null, so AuthInjector.apply returns before logging.
     */
    override fun currentToken(): String? = null
}
