/*
 * Gathers the string names shared between native code and the page's JavaScript: the injected
 * interface name, handler names, page functions to call, and the keys and values inside bridge
 * messages.
 */
package com.talnebex.styler.sdk.support

object BridgeContract {
    const val JS_INTERFACE_NAME = "TalnebexAndroidBridge"
    const val CALLBACK_ID_PREFIX = "cb_"

    object Handler {
        const val TALNEBEX  = "talnebex"
        const val LOG    = "log"
        const val PERF   = "perf"
        const val SHARE  = "share"
        const val ADD_TO_CART = "addToCart"
        const val LIFECYCLE   = "lifecycle"
    }

    /**
     * Names of JavaScript functions looked up on the page.
     */
    object JSFunction {
        const val ADD_TO_BAG_WITH_DATA = "addToBagWithData"
        const val ADD_TO_CART_CALLBACK = "__talnebexAddToCartCallback"
        /** `openTalnebexWidget(productCode, entry)`: true once the widget took the open. */
        const val OPEN_WIDGET = "openTalnebexWidget"
    }

    object PayloadKey {
        /**
         * Two different keys can carry the product code in a payload: code and productCode.
         */
        const val CODE_MOBILE  = "code"
        const val CODE_DESKTOP = "productCode"
        const val SIZE         = "size"
    }

    /**
     * Keys of fields inside bridge messages; PRODUCT_CODE has the same value as
     * PayloadKey.CODE_DESKTOP, and both objects define size.
     */
    object MessageKey {
        const val PRODUCT_CODE = "productCode"
        const val SIZE         = "size"
        const val QUANTITY     = "quantity"
        const val FROM_TALNEBEX   = "fromTalnebex"
        const val CALLBACK_ID  = "callbackId"
        const val PAYLOAD      = "payload"
        const val TYPE         = "type"
        const val MESSAGE      = "message"
        const val STAGE        = "stage"
        const val LABEL        = "label"
        const val ELAPSED_MS   = "elapsedMs"
        const val KIND         = "kind"
    }

    object ErrorStage {
        const val LOADER = "loader"
    }

    object MessageType {
        const val READY        = "ready"
        const val CLOSE        = "close"

        const val ERROR        = "error"
        const val MODAL_OPENED = "modalOpened"
        const val MODAL_CLOSED = "modalClosed"
    }
}
