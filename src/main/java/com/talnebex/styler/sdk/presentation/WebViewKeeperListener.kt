/*
 * Callbacks a keeper reports to: readiness, add-to-cart requests answered through a Boolean
 * completion, close requests and failures.
 */
package com.talnebex.styler.sdk.presentation

import com.talnebex.styler.sdk.TalnebexCartItem
import com.talnebex.styler.sdk.TalnebexStylerError

interface WebViewKeeperListener {
    fun keeperDidBecomeReady()
    fun keeperDidRequestAddToCart(item: TalnebexCartItem, completion: (Boolean) -> Unit)
    fun keeperDidRequestClose()
    fun keeperDidFail(error: TalnebexStylerError)
}
