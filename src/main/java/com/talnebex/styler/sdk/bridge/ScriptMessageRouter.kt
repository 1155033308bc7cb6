package com.talnebex.styler.sdk.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.talnebex.styler.sdk.support.BridgeContract
import com.talnebex.styler.sdk.support.BridgeContract.MessageKey
import com.talnebex.styler.sdk.support.BridgeContract.MessageType
import com.talnebex.styler.sdk.support.ZLog
import org.json.JSONObject

/**
 * JavaScript bridge for the styler WebView. The page calls
 * `postMessage(channel, jsonString)` and the SDK routes the
 * call by [channel] on the main thread.
 *
 * Channels:
 *  - `lifecycle` — lifecycle events with a `type`
 *  - `log`       — log lines forwarded from the WebView
 *  - `perf`      — performance data
 *  - `addToCart` — host add-to-cart hook
 *  - `share`     — host share hook
 *  - `talnebex`     — `{type: "close"}` from the page
 */
class ScriptMessageRouter {

    /** Fires for `talnebex` `type: "close"` posts. */
    var onClose: (() -> Unit)? = null

    /** Fires for `log` posts. `isError == (type == "error")`. */
    var onLog: ((isError: Boolean, message: String) -> Unit)? = null

    /** Fires for `lifecycle` posts with the event type + raw body. */
    var onLifecycle: ((type: String, body: JSONObject) -> Unit)? = null

    /** Fires for `perf` posts. */
    var onPerf: ((body: JSONObject) -> Unit)? = null

    /** Fires for `addToCart` posts. */
    var onAddToCart: ((body: JSONObject) -> Unit)? = null

    /** Fires for `share` posts. */
    var onShare: ((body: JSONObject) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Called from JS on a WebView background thread. */
    @JavascriptInterface
    fun postMessage(channel: String, json: String) {
        // Bodies that are not a JSON object, including arrays and bad JSON, are logged and never
        // routed.
        val body = try {
            JSONObject(json)
        } catch (e: Exception) {
            ZLog.error { "bridge[$channel]: body not valid JSON: ${e.message}" }
            return
        }
        // Handlers always run on the main thread, in the order the posts arrived.
        mainHandler.post { route(channel, body) }
    }

    private fun route(channel: String, body: JSONObject) {
        // Unknown channels, and channels with no handler set, are dropped silently.
        when (channel) {
            BridgeContract.Handler.LIFECYCLE -> {
                val type = body.optString(MessageKey.TYPE)
                // Lifecycle posts without a type are ignored.
                if (type.isNotEmpty()) onLifecycle?.invoke(type, body)
            }
            BridgeContract.Handler.LOG -> {
                val type = body.optString(MessageKey.TYPE)
                val message = body.optString(MessageKey.MESSAGE)
                // Both fields are required. Any type other than "error", such as "warn", is
                // reported as non-error.
                if (type.isNotEmpty() && message.isNotEmpty()) {
                    onLog?.invoke(type == "error", message)
                }
            }
            BridgeContract.Handler.PERF -> onPerf?.invoke(body)
            BridgeContract.Handler.ADD_TO_CART -> onAddToCart?.invoke(body)
            BridgeContract.Handler.SHARE -> onShare?.invoke(body)
            BridgeContract.Handler.TALNEBEX -> if (body.optString(MessageKey.TYPE) == MessageType.CLOSE) onClose?.invoke()
            else -> Unit
        }
    }
}
