package com.talnebex.styler.sdk.loading

import com.talnebex.styler.sdk.TalnebexStylerConfig
import com.talnebex.styler.sdk.support.ZLog

/**
 * Scaffolding for `authTokenProvider`.
 *
 * Current behavior: read the token if one is provided and debug-log that
 * injection is not implemented.
 */
object AuthInjector {

    /**
     * Returns the provider to use for this load. If `config.authTokenProvider`
     * is null we return a no-op provider.
     */
    fun providerFor(config: TalnebexStylerConfig): AuthTokenProviding {
        // A null closure maps to the shared NoAuth object, so callers always get a provider and
        // never branch on a missing one.
        val closure = config.authTokenProvider ?: return NoAuth
        return ClosureAuthProvider(closure)
    }

    /**
     * Reads the current token (if any) and logs. No actual injection.
     */
    fun apply(provider: AuthTokenProviding, context: String) {
        // The provider is consulted on every call, so a closure that refreshes its token is read
        // fresh per load.
        val token = provider.currentToken()
        // Null and empty tokens are treated alike: nothing is logged for either.
        if (token.isNullOrEmpty()) return
        ZLog.debug {
            "authTokenProvider returned a token ($context); injection not implemented."
        }
    }
}
