/*
 * Checks single parts without a loaded page: add-to-cart parsing and its JS answer, the router's
 * dropping of malformed posts, the host page's escaping, cookie injection, browser and customer
 * ids, and the choice of loader. Where a part answers through the main looper, the test idles the
 * looper before asserting.
 */
package com.talnebex.styler.sdk

import android.webkit.CookieManager
import android.webkit.WebView
import com.talnebex.styler.sdk.bridge.AddToCartCoordinator
import com.talnebex.styler.sdk.bridge.ScriptMessageRouter
import com.talnebex.styler.sdk.loading.CookieInjector
import com.talnebex.styler.sdk.loading.HostPageBuilder
import com.talnebex.styler.sdk.loading.IdentityManager
import com.talnebex.styler.sdk.loading.LoaderResolver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on, part by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun addToCartPayloadRules() {
        val coordinator = AddToCartCoordinator(WebView(context))
        // A body without callbackId is rejected as null.
        assertNull(coordinator.parse(JSONObject("""{"size":"M"}""")))

        // The payload's code beats its productCode for sku, a missing size becomes all, quantity
        // 2.7 becomes 2, and the string true is not taken as fromTalnebex.
        val item = coordinator.parse(JSONObject(
            """{"callbackId":"cb_1","quantity":2.7,"fromTalnebex":"true","payload":{"code":"C","productCode":"P","formattedPrice":"€9","note":null}}""",
        ))!!.item
        assertEquals(listOf("C", "all", 2, null, "€9"), listOf(item.sku, item.size, item.quantity, item.fromTalnebex, item.price))
        // raw keeps a JSON null as a present key with a null value.
        assertTrue(item.raw.containsKey("note") && item.raw["note"] == null)
        // A top-level productCode beats the payload's code, the string 2 gives no quantity, and a
        // boolean price gives no price even with formattedPrice present.
        val top = coordinator.parse(JSONObject("""{"callbackId":"cb_2","productCode":"T","quantity":"2","payload":{"code":"C","price":true,"formattedPrice":"€9"}}"""))!!.item
        assertEquals(listOf("T", null, null), listOf(top.sku, top.quantity, top.price))
    }

    @Test
    fun addToCartAnswerEscapesTheCallbackId() {
        val view = WebView(context)
        // The quote, backslash and line break in the id each come out backslash-escaped in the
        // single-quoted literal.
        AddToCartCoordinator(view).resolve("cb_'\\\n", false)
        // The answer is evaluated through the main looper.
        idle()
        assertEquals("window.__talnebexAddToCartCallback('cb_\\'\\\\\\n', false);", shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun routerDropsMalformedPosts() {
        val seen = mutableListOf<String>()
        val router = ScriptMessageRouter().apply {
            onLifecycle = { type, _ -> seen += "lifecycle:$type" }
            onLog = { isError, message -> seen += "log:$isError:$message" }
            onClose = { seen += "close" }
        }
        // Non-object, non-JSON, typeless lifecycle, messageless log and an open on the talnebex
        // channel are all dropped; only the two complete logs and the close get through.
        router.postMessage("lifecycle", "[1]")
        router.postMessage("lifecycle", "not json")
        router.postMessage("lifecycle", """{"stage":"loader"}""")
        router.postMessage("log", """{"type":"warn"}""")
        router.postMessage("log", """{"type":"warn","message":"slow"}""")
        router.postMessage("log", """{"type":"error","message":"boom"}""")
        router.postMessage("talnebex", """{"type":"open"}""")
        router.postMessage("talnebex", """{"type":"close"}""")
        idle()
        assertEquals(listOf("log:false:slow", "log:true:boom", "close"), seen)
    }

    @Test
    fun hostPageEscapesValuesAndLeavesGuestsWithoutACustomerCookie() {
        val config = TalnebexStylerConfig("s", "k", "a<b & \"c\"")
        // The loader's & must be escaped in the src attribute and the browser id's quote and
        // backslash in the JS string, while a null customer id makes a guest.
        val html = HostPageBuilder.build(context, config, "https://x.test/l.js?a=1&b=2", "id'\\", null, null)
        assertTrue(html.contains("data-product-code=\"a&lt;b &amp; &quot;c&quot;\""))
        assertTrue(html.contains("src=\"https://x.test/l.js?a=1&amp;b=2\""))
        assertTrue(html.contains("document.cookie = 'browserID=id\\'\\\\' + suffix;"))
        // userid1 is the name used when no cookie name is given, as the identity check below
        // shows, and a guest page writes no such cookie.
        assertFalse(html.contains("userid1="))
        // No template placeholder is left in the page.
        assertFalse(html.contains("{{"))
    }

    @Test
    fun identityRules() {
        var completed = false
        // Even a base URL that cannot be parsed still runs the completion, so a load waiting on it
        // goes on.
        CookieInjector.injectIdentity("b1", "c1", null, "not a url") { completed = true }
        assertTrue(completed)
        // With no cookie name given, the customer cookie is named userid1.
        CookieInjector.injectIdentity("b1", "c1", null, "https://shop.test/") {}
        assertTrue(CookieManager.getInstance().getCookie("https://shop.test/").contains("userid1=c1"))

        val id = IdentityManager.clientBrowserId(context)
        // The browser id is the same on every call.
        assertEquals(id, IdentityManager.clientBrowserId(context))
        assertNull(IdentityManager.resolveCustomerId(""))
        // An empty override falls back to the fetched loader, and when both are empty there is no
        // loader.
        assertEquals("cfg", LoaderResolver.effectiveLoaderURL("", "cfg"))
        assertNull(LoaderResolver.effectiveLoaderURL(null, ""))
    }
}
