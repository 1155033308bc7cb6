package com.talnebex.styler.sdk

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.talnebex.styler.sdk.bridge.ScriptMessageRouter
import com.talnebex.styler.sdk.presentation.TalnebexStylerActivity
import com.talnebex.styler.sdk.support.BridgeContract
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** The stubs/ server, started once per test JVM as the README starts it, unless already set. */
object Stub {
    const val STORE = "demo-store"
    const val SECRET = "demo-secret"
    const val COOKIE = "shopper_id"

    val url: String by lazy {
        System.getProperty("talnebex.dataApiBaseURL") ?: run {
            val java = System.getProperty("java.home") + "/bin/java"
            val process = ProcessBuilder(java, "stubs/StubServer.java", "0").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val port = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
            "http://127.0.0.1:$port".also { System.setProperty("talnebex.dataApiBaseURL", it) }
        }
    }
    val site: String get() = "$url/"

    fun config(productCode: String, userId: String? = null, storeKey: String = SECRET, loaderURL: String? = null) =
        url.let { TalnebexStylerConfig(STORE, storeKey, productCode, userId = userId, loaderURL = loaderURL) }
}

class Recorder : TalnebexStylerListener {
    val items = mutableListOf<Pair<TalnebexCartItem, (Boolean) -> Unit>>()
    val errors = mutableListOf<TalnebexStylerError>()
    var closes = 0

    override fun onAddToCart(item: TalnebexCartItem, completion: (success: Boolean) -> Unit) {
        items += item to completion
    }

    override fun onClose() {
        closes++
    }

    override fun onError(error: TalnebexStylerError) {
        errors += error
    }
}

/** Runs the main looper's due tasks until [condition] holds, for work that other threads post. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 20 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The kept WebView, as the widget screen shows it. */
fun keptWebView(activity: TalnebexStylerActivity = Robolectric.buildActivity(TalnebexStylerActivity::class.java).setup().get()) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Waits until [view] loaded a page naming [productCode]. */
fun loadedPage(view: WebView, productCode: String): ShadowWebView.LoadDataWithBaseURL {
    idleUntil { shadowOf(view).lastLoadDataWithBaseURL?.data?.contains("\"$productCode\"") == true }
    return shadowOf(view).lastLoadDataWithBaseURL
}

/** Plays one post of the page through the bridge that the keeper registered on [view]. */
fun post(view: WebView, channel: String, json: String) {
    val router = shadowOf(view).getJavascriptInterface(BridgeContract.JS_INTERFACE_NAME)
    (router as ScriptMessageRouter).postMessage(channel, json)
    idle()
}
