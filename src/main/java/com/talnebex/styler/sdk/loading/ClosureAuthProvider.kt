package com.talnebex.styler.sdk.loading

/** Wraps a user-supplied closure as an [AuthTokenProviding]. */
internal class ClosureAuthProvider(
    private val provider: () -> String?,
) : AuthTokenProviding {
    /**
     * The closure runs on every call; its result is never cached here.
     */
    override fun currentToken(): String? = provider()
}
