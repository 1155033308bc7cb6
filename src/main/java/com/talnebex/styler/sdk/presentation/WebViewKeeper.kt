/*
 * Keeps a single process-wide WebView that loads the widget's host page ahead of time and shows it
 * full screen on demand. prepare() fetches the store's widget config on an IO coroutine. Back on
 * the main thread it resolves the loader URL, sets identity cookies and loads the built page, and
 * the page's ready post marks it ready. open() starts the widget screen, which adopts the WebView
 * through show(), and asks the page to open the widget, retrying until the page answers true. The
 * generation and openAttempt counters drop results of superseded prepares and opens, and failures
 * clear loadedConfig so the next prepare loads again.
 */
package com.talnebex.styler.sdk.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talnebex.styler.sdk.TalnebexPerfEvent
import com.talnebex.styler.sdk.TalnebexStyler
import com.talnebex.styler.sdk.TalnebexStylerConfig
import com.talnebex.styler.sdk.TalnebexStylerEntry
import com.talnebex.styler.sdk.TalnebexStylerError
import com.talnebex.styler.sdk.bridge.AddToCartCoordinator
import com.talnebex.styler.sdk.bridge.ScriptMessageRouter
import com.talnebex.styler.sdk.loading.AuthInjector
import com.talnebex.styler.sdk.loading.CookieInjector
import com.talnebex.styler.sdk.loading.HostPageBuilder
import com.talnebex.styler.sdk.loading.IdentityManager
import com.talnebex.styler.sdk.loading.LoaderResolver
import com.talnebex.styler.sdk.loading.WidgetConfigFetcher
import com.talnebex.styler.sdk.loading.WidgetConfigResult
import com.talnebex.styler.sdk.support.BridgeContract
import com.talnebex.styler.sdk.support.BridgeContract.MessageKey
import com.talnebex.styler.sdk.support.BridgeContract.MessageType
import com.talnebex.styler.sdk.support.SDKDefaults
import com.talnebex.styler.sdk.support.ZLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps one WebView warm with the host page, opens it full screen in [TalnebexStylerActivity],
 * and routes the page's posts to the one [WebViewKeeperListener], always on the main thread.
 */
@SuppressLint("StaticFieldLeak")
object WebViewKeeper {
    /**
     * Fetch results, timeouts and open retries are posted here so that they run on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later prepares, and the
     * IO dispatcher keeps network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Application context set by attach(); prepare() and open() do nothing until it is set.
     */
    private var context: Context? = null
    private var listener: WebViewKeeperListener? = null
    /**
     * Config of the most recent prepare call, recorded even when that call loads nothing.
     */
    private var lastConfig: TalnebexStylerConfig? = null

    /** Config of the load in progress or done; null when none is, or the last one failed. */
    private var loadedConfig: TalnebexStylerConfig? = null
    /**
     * Incremented by each prepare that starts a load; a fetch result or init timeout whose token
     * no longer matches belongs to an older load and is dropped.
     */
    private var generation = 0
    /**
     * Set by the first ready post after a load starts, and cleared by a new load and by any
     * failure.
     */
    private var ready = false
    /**
     * Loader of the current load, reported in LoaderLoadFailed when the page posts a loader-stage
     * error.
     */
    private var loaderURL = ""
    /**
     * Created once and reused, so a later prepare loads its page into the same view and keeps the
     * bridge registered on it.
     */
    private var webView: WebView? = null
    /**
     * The widget screen now showing the WebView; close() finishes it, and it is cleared when that
     * screen is destroyed.
     */
    private var screen: Activity? = null
    /**
     * Incremented by each open(); an answer or retry carrying an older number is ignored, so a
     * second open stops the first one's retries.
     */
    private var openAttempt = 0

    /**
     * Armed when the page answers true to the open call, and cancelled by modalOpened, by a new
     * open and by close. Unlike fail(), it leaves loadedConfig and ready unchanged.
     */
    private val modalMountTimeout = Runnable {
        listener?.keeperDidFail(TalnebexStylerError.ModalMountTimeout)
    }

    fun attach(context: Context) {
        // The application context is kept, not the caller's, because this object outlives any
        // activity.
        this.context = context.applicationContext
    }

    fun setListener(listener: WebViewKeeperListener) {
        this.listener = listener
    }

    fun isReady(): Boolean = ready

    fun getLastConfig(): TalnebexStylerConfig? = lastConfig

    /** Loads the host page for [config], unless that same config is already loading or ready. */
    fun prepare(config: TalnebexStylerConfig) {
        // Recorded before the early returns, so getLastConfig also reflects a prepare that loads
        // nothing.
        lastConfig = config
        // Skips a config equal to the one loading or loaded. Example: prepare(A), ready, then
        // prepare(A) keeps the ready page, while prepare(B) loads again.
        if (config == loadedConfig) return
        val context = context ?: return
        loadedConfig = config
        ready = false
        // Token for this load; any fetch still running for an earlier load will find that
        // generation has moved on.
        val token = ++generation
        // Creates the WebView now if it is absent, so the widget screen has a view to show even
        // before the page loads.
        keptWebView(context)
        scope.launch {
            val result = WidgetConfigFetcher.fetch(config.storeId, config.storeKey)
            // Back on the main thread; if another prepare began after this fetch, the result is
            // stale and is skipped.
            mainHandler.post { if (token == generation) load(context, config, result, token) }
        }
    }

    /**
     * result is null when the fetch returned no config; then only config.loaderURL can supply the
     * loader, and the loader also becomes the base URL.
     */
    private fun load(context: Context, config: TalnebexStylerConfig, result: WidgetConfigResult?, token: Int) {
        // Neither the configured override nor the fetched loader gave a URL, so the load fails and
        // reports the configured value, or an empty string.
        val loader = LoaderResolver.effectiveLoaderURL(config.loaderURL, result?.loaderURL)
            ?: return fail(TalnebexStylerError.LoaderLoadFailed(config.loaderURL.orEmpty()))
        loaderURL = loader
        val browserId = IdentityManager.clientBrowserId(context)
        val customerId = IdentityManager.resolveCustomerId(config.userId)
        AuthInjector.apply(AuthInjector.providerFor(config), "prepare ${config.storeId}")
        // The cookies and the page share this base URL, so the identity cookies set next belong to
        // the page's own site.
        val baseURL = result?.publicSiteURL ?: loader
        // The page is built and loaded only in the completion callback, after the cookies have
        // been set.
        CookieInjector.injectIdentity(browserId, customerId, result?.userIdCookieName, baseURL) {
            // A build error becomes a load failure reported to the listener instead of being
            // thrown.
            val html = try {
                HostPageBuilder.build(context, config, loader, browserId, customerId, result?.userIdCookieName)
            } catch (e: TalnebexStylerError) {
                return@injectIdentity fail(e)
            }
            keptWebView(context).loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null)
            // The init timer starts once the page has been handed to the WebView. It is never
            // removed, so the token and ready checks decide whether it acts.
            mainHandler.postDelayed({
                if (token == generation && !ready) fail(TalnebexStylerError.WidgetInitTimeout)
            }, SDKDefaults.WIDGET_INIT_TIMEOUT_MS)
        }
    }

    /** Shows the widget screen and asks the page to open the widget for [productCode]. */
    fun open(productCode: String, entry: TalnebexStylerEntry) {
        // Without attach() nothing opens and nothing is reported.
        val context = context ?: return
        // NEW_TASK is needed because the context is the application context, not an activity.
        context.startActivity(
            Intent(context, TalnebexStylerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Escaped because the code sits inside single quotes in the script; the entry's enum name
        // is inserted as it is.
        val code = AddToCartCoordinator.escapeForJSStringLiteral(productCode)
        val script = "${BridgeContract.JSFunction.OPEN_WIDGET}('$code', '${entry.name}');"
        // Drops a mount timeout left by an earlier open before this one starts.
        mainHandler.removeCallbacks(modalMountTimeout)
        evaluateOpen(script, ++openAttempt, 1)
    }

    /**
     * Evaluates the open script and reads the JSON-encoded result. A result of true arms the mount
     * timeout, and any other result is retried after a delay. After OPEN_EVAL_MAX_ATTEMPTS tries
     * it reports WidgetInitTimeout. With no WebView, nothing happens at all.
     */
    private fun evaluateOpen(script: String, open: Int, attempt: Int) {
        webView?.evaluateJavascript(script) { answer ->
            when {
                // A newer open() has started, so this answer and its retries are dropped.
                open != openAttempt -> Unit
                // The result arrives JSON-encoded, so a JS true comes back as the text true.
                answer == "true" ->
                    mainHandler.postDelayed(modalMountTimeout, SDKDefaults.MODAL_MOUNT_TIMEOUT_MS)
                attempt >= SDKDefaults.OPEN_EVAL_MAX_ATTEMPTS ->
                    listener?.keeperDidFail(TalnebexStylerError.WidgetInitTimeout)
                else -> mainHandler.postDelayed(
                    { evaluateOpen(script, open, attempt + 1) },
                    SDKDefaults.OPEN_EVAL_RETRY_DELAY_MS,
                )
            }
        }
    }

    /** Puts the kept WebView into the widget screen, off any earlier parent. */
    internal fun show(activity: TalnebexStylerActivity) {
        // With no WebView there is nothing to show, so the screen finishes itself at once.
        val view = webView ?: return activity.finish()
        (view.parent as? ViewGroup)?.removeView(view)
        // setContentView needs a view without a parent, which is why the line above detaches it
        // from any earlier screen.
        activity.setContentView(view)
        screen = activity
    }

    /**
     * Clears screen only when it is this activity; an older screen destroyed after a newer show
     * must not clear the newer one.
     */
    internal fun hide(activity: TalnebexStylerActivity) {
        if (screen === activity) screen = null
    }

    /** A load failure also lets the next prepare load again. */
    private fun fail(error: TalnebexStylerError) {
        // Clearing loadedConfig lets a prepare with the same config pass the equality check and
        // load again.
        loadedConfig = null
        ready = false
        listener?.keeperDidFail(error)
    }

    /**
     * The widget asked to close: the listener is told first, then the screen finishes.
     */
    private fun requestClose() {
        listener?.keeperDidRequestClose()
        close()
    }

    /**
     * Finishes the screen without telling the listener; this is the path taken when the page
     * reports that the modal closed.
     */
    private fun close() {
        mainHandler.removeCallbacks(modalMountTimeout)
        screen?.finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun keptWebView(context: Context): WebView = webView ?: WebView(context).also { view ->
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Only main-frame errors fail the load; errors of subresources are left to the page.
        view.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    fail(TalnebexStylerError.WebViewNavigationFailed(error.description.toString()))
                }
            }
        }
        // Registered when the view is created, before any page is loaded into it, so every page
        // loaded here has the bridge.
        view.addJavascriptInterface(router(view), BridgeContract.JS_INTERFACE_NAME)
        webView = view
    }

    /**
     * Each callback captures this WebView, and add-to-cart answers are evaluated back into it.
     */
    private fun router(view: WebView) = ScriptMessageRouter().apply {
        onLifecycle = { type, body ->
            when (type) {
                // Only the first ready after a load notifies the listener; repeated ready posts
                // are ignored until a new load or a failure clears the flag.
                MessageType.READY -> if (!ready) {
                    ready = true
                    listener?.keeperDidBecomeReady()
                }
                // Only errors of the loader stage fail the load; errors of other stages are
                // ignored.
                MessageType.ERROR -> if (body.optString(MessageKey.STAGE) == BridgeContract.ErrorStage.LOADER) {
                    fail(TalnebexStylerError.LoaderLoadFailed(loaderURL))
                }
                // The modal mounted in time, so the mount timeout is cancelled.
                MessageType.MODAL_OPENED -> mainHandler.removeCallbacks(modalMountTimeout)
                // The page closed the modal itself: the screen finishes and the listener is not
                // told.
                MessageType.MODAL_CLOSED -> close()
                MessageType.CLOSE -> requestClose()
            }
        }
        // A close posted on the talnebex channel leads to requestClose, just as a lifecycle close
        // does.
        onClose = ::requestClose
        // A fresh coordinator handles each post, and a body it cannot parse is dropped with no
        // answer to the page. The listener's completion sends its success flag back for the post's
        // callbackId.
        onAddToCart = { body ->
            val coordinator = AddToCartCoordinator(view)
            coordinator.parse(body)?.let { parsed ->
                listener?.keeperDidRequestAddToCart(parsed.item) { ok -> coordinator.resolve(parsed.callbackId, ok) }
            }
        }
        // A kind of mark or net maps to its own kind; any other value, including a missing one
        // read as empty, becomes Other with that raw text.
        onPerf = { body ->
            val kind = when (val raw = body.optString(MessageKey.KIND)) {
                "mark" -> TalnebexPerfEvent.Kind.Mark
                "net" -> TalnebexPerfEvent.Kind.Net
                else -> TalnebexPerfEvent.Kind.Other(raw)
            }
            TalnebexStyler.emitPerf(
                TalnebexPerfEvent(body.optString(MessageKey.LABEL), body.optInt(MessageKey.ELAPSED_MS), kind),
            )
        }
        onLog = { isError, message -> if (isError) ZLog.error { message } else ZLog.hook { message } }
        // Text and url are kept only when they are non-empty and are joined by a line break, e.g.
        // Look and u give Look, a line break, then u.
        onShare = { body ->
            val text = listOf(body.optString("text"), body.optString("url")).filter { it.isNotEmpty() }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.joinToString("\n"))
            context?.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
