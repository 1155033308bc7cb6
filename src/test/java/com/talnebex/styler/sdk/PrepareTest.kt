/*
 * Checks the preparation path against the stub server: the config fetch with right and wrong
 * credentials, a load through a styler instance and through the shared TalnebexStyler, and each
 * way a load can fail. The tests read the loaded page from the kept WebView and play the page's
 * posts through its registered bridge. Each test uses its own product code, so loadedPage waits
 * for that test's page and not for one loaded earlier.
 */
package com.talnebex.styler.sdk

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.talnebex.styler.sdk.loading.WidgetConfigFetcher
import com.talnebex.styler.sdk.loading.WidgetConfigResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrepareTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun widgetConfigComesFromTheStubServer() = runBlocking {
        // The fields are public site, loader and cookie name, and the stub serves its loader from
        // the site root.
        val expected = WidgetConfigResult(Stub.site, Stub.site + "loader.js", Stub.COOKIE)
        assertEquals(expected, WidgetConfigFetcher.fetch(Stub.STORE, Stub.SECRET))
        // A wrong key and an unknown store both yield null rather than an error.
        assertNull(WidgetConfigFetcher.fetch(Stub.STORE, "wrong"))
        assertNull(WidgetConfigFetcher.fetch("unknown-store", Stub.SECRET))
    }

    @Test
    fun instancePrepareLoadsThePageWithIdentityCookiesAndBecomesReady() {
        val styler = TalnebexStyler(context, Stub.config("SKU-P1", userId = "shopper-7"), Recorder())
        var readyCalls = 0
        styler.onReady = { readyCalls++ }
        styler.prepare()
        val view = keptWebView()
        val page = loadedPage(view, "SKU-P1")

        // The base URL is the fetched public site, not the loader.
        assertEquals(Stub.site, page.baseUrl)
        assertTrue(page.data.contains("src=\"${Stub.site}loader.js\""))
        val cookies = CookieManager.getInstance().getCookie(Stub.site)
        // Both identity cookies are set for the site, and shopper_id is the stub's cookie name.
        assertTrue(cookies, cookies.contains("browserID=") && cookies.contains("shopper_id=shopper-7"))
        // A loaded page alone is not ready; only the page's ready post makes it so.
        assertFalse(styler.isReady())

        post(view, "lifecycle", """{"type":"ready"}""")
        assertTrue(styler.isReady())
        // onReady ran exactly once.
        assertEquals(1, readyCalls)
        styler.prepare() // the same config keeps the ready page
        assertTrue(styler.isReady())
    }

    @Test
    fun sharedPrepareUsesTheLoaderOverrideAndGuestCookies() {
        TalnebexStyler.listener = Recorder()
        val loader = Stub.site + "loader.js?override"
        // An empty userId makes a guest, and the loader override wins over the fetched loader.
        TalnebexStyler.prepare(context, Stub.config("SKU-P2", userId = "", loaderURL = loader))
        val view = keptWebView()
        val page = loadedPage(view, "SKU-P2")

        assertEquals(Stub.site, page.baseUrl)
        assertTrue(page.data.contains("src=\"$loader\""))
        val cookies = CookieManager.getInstance().getCookie(Stub.site)
        // Robolectric's CookieManager keeps a cookie expired with Max-Age=0 as an empty one.
        assertTrue(cookies, cookies.contains("browserID=") && !Regex("shopper_id=[^;]").containsMatchIn(cookies))
        post(view, "lifecycle", """{"type":"ready"}""")
        assertTrue(TalnebexStyler.isReady())
    }

    @Test
    fun loadFailuresReachOnError() {
        val listener = Recorder()
        // A wrong key gets no config, and with no override there is no loader, so LoaderLoadFailed
        // arrives before any page loads.
        val styler = TalnebexStyler(context, Stub.config("SKU-P3", storeKey = "wrong"), listener)
        styler.prepare()
        // Waits on the looper because the fetch finishes on another thread.
        idleUntil { listener.errors.isNotEmpty() }
        assertTrue(listener.errors.removeAt(0) is TalnebexStylerError.LoaderLoadFailed)

        // A failed load is tried again by the next prepare, here with the page's loader error.
        TalnebexStyler(context, Stub.config("SKU-P4"), listener).prepare()
        val view = keptWebView()
        loadedPage(view, "SKU-P4")
        post(view, "lifecycle", """{"type":"error","stage":"loader"}""")
        val failed = listener.errors.removeAt(0) as TalnebexStylerError.LoaderLoadFailed
        // The reported URL is the loader the keeper used, the stub's fetched one.
        assertEquals(Stub.site + "loader.js", failed.url)

        TalnebexStyler(context, Stub.config("SKU-P5"), listener).prepare()
        loadedPage(view, "SKU-P5")
        // Calls the WebViewClient callback directly, and the description is expected back
        // unchanged in the error.
        shadowOf(view).webViewClient.onReceivedError(view, mainFrameRequest, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val navigation = listener.errors.removeAt(0) as TalnebexStylerError.WebViewNavigationFailed
        assertEquals("net::ERR_NAME_NOT_RESOLVED", navigation.description)

        TalnebexStyler(context, Stub.config("SKU-P6"), listener).prepare()
        loadedPage(view, "SKU-P6")
        // Just short of the init timeout nothing has been reported; one more second passes it, and
        // WidgetInitTimeout arrives alone.
        idleFor(59_000)
        assertTrue(listener.errors.isEmpty())
        idleFor(1_000)
        assertEquals(listOf(TalnebexStylerError.WidgetInitTimeout), listener.errors)
    }

    /**
     * A main-frame request, since the keeper ignores errors of any other request.
     */
    private val mainFrameRequest = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(Stub.site)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
