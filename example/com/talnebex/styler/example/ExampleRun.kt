package com.talnebex.styler.example

import com.talnebex.styler.sdk.idleUntil
import com.talnebex.styler.sdk.keptWebView
import com.talnebex.styler.sdk.loadedPage
import com.talnebex.styler.sdk.post
import com.talnebex.styler.sdk.presentation.TalnebexStylerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example host app under Robolectric against the stubs/ server. WebView JavaScript does
 * not run under Robolectric, so this runner plays the page: through the bridge that the SDK
 * registered it posts lifecycle ready, answers the open call true, posts modalOpened, an
 * addToCart for size M, and close. It prints what the SDK did at each step.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val view = keptWebView()
        val page = loadedPage(view, "SKU-1")
        println("page loaded: loader URL ${Regex("<script src=\"([^\"]+)\"").find(page.data)!!.groupValues[1]}, base URL ${page.baseUrl}")

        post(view, "lifecycle", """{"type":"ready"}""")
        println("onReady ran: isReady=${app.styler.isReady()}, so the app called open()")
        val started = shadowOf(app.application).nextStartedActivity
        val screen = Robolectric.buildActivity(TalnebexStylerActivity::class.java, started).setup().get()
        println("widget screen started: ${started.component!!.className}")
        println("open call evaluated: ${shadowOf(view).lastEvaluatedJavascript} (the page answers true)")
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        post(view, "lifecycle", """{"type":"modalOpened"}""")

        post(view, "addToCart", """{"callbackId":"cb_1","productCode":"SKU-1","size":"M","quantity":1,"payload":{"price":12.5}}""")
        idleUntil { shadowOf(view).lastEvaluatedJavascript.startsWith("window.__talnebex") }
        val item = app.cart.single()
        println("cart item the app received: ${item.sku}, size ${item.size}, quantity ${item.quantity}, price ${item.price}")
        println("JS answer evaluated back: ${shadowOf(view).lastEvaluatedJavascript}")

        post(view, "talnebex", """{"type":"close"}""")
        ShadowLog.getLogsForTag(ExampleActivity.TAG).forEach { println(it.msg) }
        println("widget screen finishing: ${screen.isFinishing}")
    }
}
