package com.talnebex.styler.sdk

/**
 * The values needed to initialize the Talnebex widget.
 *
 * @property storeId Your Talnebex store ID.
 * @property storeKey Your Talnebex store key.
 * @property productCode The product code to try on (can be overridden per [open] call).
 * @property userId Optional stable identifier for the signed-in shopper.
 * @property authTokenProvider Supplies an auth token for the signed-in shopper, if any.
 * @property entry Which widget screen to open. Defaults to [TalnebexStylerEntry.PRODUCT_DETAIL].
 * @property loaderURL Optional loader URL override.
 */
data class TalnebexStylerConfig(
    val storeId: String,
    val storeKey: String,
    val productCode: String,
    val userId: String? = null,
    val authTokenProvider: (() -> String?)? = null,
    val entry: TalnebexStylerEntry = TalnebexStylerEntry.PRODUCT_DETAIL,
    val loaderURL: String? = null,
)
