package com.talnebex.styler.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talnebex.styler.sdk.presentation.WebViewKeeper
import com.talnebex.styler.sdk.presentation.WebViewKeeperListener
import com.talnebex.styler.sdk.support.ZLog

/**
 * Entry point of the Talnebex styler SDK. Prepares the Talnebex widget so it can be opened quickly.
 *
 * ```kotlin
 * val styler = TalnebexStyler(
 *     context = applicationContext,
 *     config = TalnebexStylerConfig(storeId = "…", storeKey = "…", productCode = "…"),
 * )
 * styler.onReady = { styler.open() }
 * ```
 */
class TalnebexStyler
    constructor(
        context: Context,
        val config: TalnebexStylerConfig,
        /** Events the host wants to be notified about. */
        var listener: TalnebexStylerListener? = null,
    ) {
        private val keeperListener =
            object : WebViewKeeperListener {
                override fun keeperDidBecomeReady() {
                    ZLog.debug { "Widget ready; awaiting/steady for open" }
                    onReady?.invoke()
                }

                override fun keeperDidRequestAddToCart(
                    item: TalnebexCartItem,
                    completion: (Boolean) -> Unit,
                ) {
                    val l = this@TalnebexStyler.listener
                    if (l != null) {
                        l.onAddToCart(item, completion)
                    } else {
                        // The widget always gets an answer to its add-to-cart request, with false
                        // when no listener is set.
                        completion(false)
                    }
                }

                override fun keeperDidRequestClose() {
                    this@TalnebexStyler.listener?.onClose()
                }

                override fun keeperDidFail(error: TalnebexStylerError) {
                    this@TalnebexStyler.listener?.onError(error)
                }
            }

        init {
            WebViewKeeper.attach(context)
            // WebViewKeeper is addressed statically, so every instance and the companion prepare
            // path install listeners on the same keeper.
            WebViewKeeper.setListener(keeperListener)
        }

        /** Whether the widget is ready for an instant open. */
        fun isReady(): Boolean = WebViewKeeper.isReady()

        /** Called when the widget is ready to be opened instantly. */
        var onReady: (() -> Unit)? = null

        /** Prepare the widget (loads in the background). */
        fun prepare() {
            WebViewKeeper.prepare(config)
        }

        /** Opens the widget, preparing it first with this instance's config. */
        fun open(
            productCode: String = config.productCode,
            entry: TalnebexStylerEntry = config.entry,
        ) {
            // Preparing first means open() works without an earlier prepare(). The productCode and
            // entry arguments affect only this call, not config.
            WebViewKeeper.prepare(config)
            WebViewKeeper.open(productCode, entry)
        }

        companion object {
            /** Listener used by the shared [prepare] / [open] path. */
            var listener: TalnebexStylerListener? = null

            private val mainHandler = Handler(Looper.getMainLooper())

            /**
             * Optional observer for verbose timing events, delivered on the **main thread**.
             */
            @Volatile
            var onPerfEvent: ((TalnebexPerfEvent) -> Unit)? = null

            /** Called internally to emit a timing event (listener is optional). */
            internal fun emitPerf(event: TalnebexPerfEvent) {
                val sink = onPerfEvent ?: return
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    sink.invoke(event)
                } else {
                    // Reads onPerfEvent again when the posted block runs, so clearing the observer
                    // before then drops the event. On the main thread the event goes to the
                    // captured sink at once.
                    mainHandler.post { onPerfEvent?.invoke(event) }
                }
            }

            /**
             * Attaches the SDK and starts preparing the widget. When a shared [listener] is set,
             * widget events are routed to it.
             */
            fun prepare(
                context: Context,
                config: TalnebexStylerConfig,
            ) {
                attach(context)
                // The shared route is installed only if a listener is already set at this point.
                // Its callbacks read listener when each event arrives, so later reassignments take
                // effect.
                if (listener != null) {
                    WebViewKeeper.setListener(
                        object : WebViewKeeperListener {
                            // On this path readiness is reported through isReady() alone.
                            override fun keeperDidBecomeReady() {}

                            override fun keeperDidRequestAddToCart(
                                item: TalnebexCartItem,
                                completion: (Boolean) -> Unit,
                            ) {
                                listener?.onAddToCart(item, completion) ?: completion(false)
                            }

                            override fun keeperDidRequestClose() {
                                listener?.onClose()
                            }

                            override fun keeperDidFail(error: TalnebexStylerError) {
                                listener?.onError(error)
                            }
                        },
                    )
                }
                WebViewKeeper.prepare(config)
            }

            /**
             * Opens the widget using the last prepared config; [productCode] and [entry] default to
             * that config's values.
             */
            fun open(
                productCode: String? = null,
                entry: TalnebexStylerEntry? = null,
            ) {
                // This path has no config of its own, so it depends on an earlier prepare() having
                // given the keeper one.
                val config = WebViewKeeper.getLastConfig()
                if (config == null) {
                    ZLog.error { "Cannot call open() before prepare()" }
                    return
                }
                // Re-prepares with the last config before opening, as the instance open() does.
                WebViewKeeper.prepare(config)
                WebViewKeeper.open(productCode ?: config.productCode, entry ?: config.entry)
            }

            /** Attaches the SDK to the given context. */
            fun attach(context: Context) {
                WebViewKeeper.attach(context)
            }

            /** Whether the prepared widget is ready to be opened. */
            fun isReady(): Boolean = WebViewKeeper.isReady()
        }
    }
