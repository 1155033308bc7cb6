package com.talnebex.styler.sdk

/**
 * Events emitted by the SDK.
 *
 * [onError] is optional.
 */
interface TalnebexStylerListener {
    /**
     * Add the selected size to the host app cart. Call [completion](true/false) when done.
     */
    fun onAddToCart(
        item: TalnebexCartItem,
        completion: (success: Boolean) -> Unit,
    )

    /** Fired when the widget requests to close. */
    fun onClose()

    /** Fired when the widget fails to load or run. Does nothing by default. */
    fun onError(error: TalnebexStylerError) { }
}
