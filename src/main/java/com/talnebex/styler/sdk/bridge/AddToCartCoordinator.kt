/*
 * Turns an add-to-cart message body from the page into a cart item plus its callback id, and later
 * reports the host's outcome back to the page by calling a window callback in the WebView. parse
 * reads top-level keys and the payload object, converting nested JSON into plain Kotlin maps and
 * lists. resolve takes the callbackId that parse returned, so the page can match the reply.
 * Scripts are posted to the main looper, so resolve can be called from any thread.
 */
package com.talnebex.styler.sdk.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.talnebex.styler.sdk.TalnebexCartItem
import com.talnebex.styler.sdk.support.BridgeContract.JSFunction
import com.talnebex.styler.sdk.support.BridgeContract.MessageKey
import com.talnebex.styler.sdk.support.BridgeContract.PayloadKey
import com.talnebex.styler.sdk.support.ZLog
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the host WebView + main-thread handler so the add-to-cart
 * handshake can evaluate the result back into the JS bridge.
 */
class AddToCartCoordinator(webView: WebView) {
    /**
     * Held weakly so the coordinator does not keep a destroyed WebView alive; resolve only logs an
     * error if it is gone.
     */
    private val webViewRef = WeakReference(webView)
    private val mainHandler = Handler(Looper.getMainLooper())

    data class Parsed(val item: TalnebexCartItem, val callbackId: String)

    /** Parse a JSON body into a [TalnebexCartItem] + callbackId, or null if the callbackId is missing. */
    fun parse(body: JSONObject): Parsed? {
        val callbackId = body.optString(MessageKey.CALLBACK_ID)
        if (callbackId.isEmpty()) {
            ZLog.error { "addToCart missing callbackId." }
            return null
        }
        // A missing or non-object payload becomes an empty object, so raw is an empty map, not
        // null.
        val rawJson = body.optJSONObject(MessageKey.PAYLOAD) ?: JSONObject()
        val raw = rawJson.keys().asSequence()
            .associateWith { rawJson.opt(it).unwrap() }

        // Falls back from the top-level code to the payload's mobile code, then its desktop code.
        // For example, with no top-level code, an empty mobile code and a desktop code of "A1",
        // the result is "A1".
        val productCode = body.optString(MessageKey.PRODUCT_CODE).ifEmpty {
            rawJson.optString(PayloadKey.CODE_MOBILE).ifEmpty { rawJson.optString(PayloadKey.CODE_DESKTOP) }
        }
        val size = body.optString(MessageKey.SIZE).ifEmpty { "all" }
        // Any JSON number is truncated, so 2.9 becomes 2; a string "2" or a missing key gives
        // null.
        val quantity = body.opt(MessageKey.QUANTITY).intValue()
        val fromTalnebexRaw = body.opt(MessageKey.FROM_TALNEBEX)
        // Only a real JSON boolean is kept; the string "true" becomes null.
        val fromTalnebex = if (fromTalnebexRaw is Boolean) fromTalnebexRaw else null

        // An empty product code is logged but still returned.
        if (productCode.isEmpty()) {
            ZLog.debug { "addToCart missing SKU; forwarding empty. payload keys=" + raw.keys }
        }
        return Parsed(
            TalnebexCartItem(
                productCode,
                size,
                fromTalnebex,
                quantity,
                raw
            ),
            callbackId
        )
    }

    fun resolve(callbackId: String, success: Boolean) {
        // Escaping keeps the id inside the single-quoted literal. For example, a'b becomes a\'b,
        // so the quote cannot end the string early.
        val safeId = escapeForJSStringLiteral(callbackId)
        val script = "window.${JSFunction.ADD_TO_CART_CALLBACK}('$safeId', $success);"
        // evaluateJavascript runs on the main thread, and the WebView is looked up only when the
        // post runs.
        mainHandler.post {
            val wv = webViewRef.get() ?: run {
                ZLog.error { "addToCart resolve failed for $callbackId: WebView gone" }
                return@post
            }
            wv.evaluateJavascript(script) {
                ZLog.debug {
                    val outcome = if (success) "success" else "failure"
                    "addToCart resolved ($outcome) for $callbackId"
                }
            }
        }
    }

    companion object {
        /** Escape a string so it can be embedded inside a single-quoted JS literal. */
        fun escapeForJSStringLiteral(value: String): String {
            val out = StringBuilder(value.length)
            for (ch in value) {
                // Backslash, quote, CR, LF and U+2028/U+2029 would break or end a JS string
                // literal, so they become escape sequences; all other characters pass through
                // unchanged.
                when (ch) {
                    '\\' -> out.append("\\\\")
                    '\'' -> out.append("\\'")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\u2028' -> out.append("\\u2028")
                    '\u2029' -> out.append("\\u2029")
                    else -> out.append(ch)
                }
            }
            return out.toString()
        }

        private fun JSONObject.toMap(): Map<String, Any?> =
            keys().asSequence().associateWith { opt(it).unwrap() }

        private fun JSONArray.toList(): List<Any?> =
            (0 until length()).map { opt(it).unwrap() }

        /**
         * Both null and JSONObject.NULL map to null, and nested objects and arrays recurse through
         * toMap and toList.
         */
        private fun Any?.unwrap(): Any? = when (this) {
            null, JSONObject.NULL -> null
            is JSONObject -> toMap()
            is JSONArray -> toList()
            else -> this
        }

        private fun Any?.intValue(): Int? = when (this) {
            is Int -> this
            is Number -> toInt()
            else -> null
        }
    }
}
