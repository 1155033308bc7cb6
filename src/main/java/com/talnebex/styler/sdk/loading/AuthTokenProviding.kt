package com.talnebex.styler.sdk.loading

/**
 * Optional token provider.
 */
interface AuthTokenProviding {
    /**
     * Null means no token; AuthInjector also treats an empty string as none.
     */
    fun currentToken(): String?
}
