/*
 * Builds the real host page with the stub server's loader and injects a bridge that records every
 * post, plus a driver script. The page is served from a local HTTP server and run in a headless
 * browser that dumps the final DOM. The driver calls done() to write the recorded posts and
 * document.cookie into a pre element, which is then parsed back. One test drives a full open,
 * add-to-cart and close cycle. The other points at a missing loader, with a customer id that ends
 * in a line break.
 */
package com.talnebex.styler.sdk

import com.sun.net.httpserver.HttpServer
import com.talnebex.styler.sdk.loading.HostPageBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.nio.file.Files

/** The page that HostPageBuilder builds, run with the stub loader in Debian's headless Chromium. */
@RunWith(RobolectricTestRunner::class)
class HostPageTest {
    /** Serves the built page with a bridge that records posts, runs [driver] and returns its `out`. */
    private fun runInChromium(loaderURL: String, driver: String, customerId: String = "c-1"): JSONObject {
        // The browser id contains a quote, so the page has to escape it inside its script, and the
        // cookie check below confirms that it did.
        val html = HostPageBuilder.build(
            RuntimeEnvironment.getApplication(), Stub.config("SKU-H1"), loaderURL, "b'1", customerId, Stub.COOKIE,
        )
        // Defines the bridge object the page posts to, recording each channel with its parsed body
        // in order.
        val recorder = "var posts = []; var out = {}; window.TalnebexAndroidBridge = { postMessage: " +
            "function (c, json) { posts.push({ channel: c, body: JSON.parse(json) }); } };"
        val done = "function done() { out.posts = posts; out.cookie = document.cookie; var pre = " +
            "document.createElement('pre'); pre.id = 'out'; pre.textContent = JSON.stringify(out); " +
            "document.body.appendChild(pre); }"
        // The recorder goes first in head so the bridge exists before the page's scripts run, and
        // the driver goes last in body so it runs after them.
        val page = html.replace("<head>", "<head><script>$recorder $done</script>")
            .replace("</body>", "<script>$driver</script></body>").toByteArray()
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same page; the loader itself is served by the stub server.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            // A fresh profile for each run, so no cookies or storage carry over between runs.
            val profile = Files.createTempDirectory("chromium")
            // The virtual time budget lets the driver's timers, such as the 4100 ms wait, elapse
            // before --dump-dom prints the DOM.
            val chromium = ProcessBuilder(
                "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=$profile", "--virtual-time-budget=15000", "--dump-dom",
                "http://127.0.0.1:${server.address.port}/",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val dom = chromium.inputStream.bufferedReader().readText()
            chromium.waitFor()
            // With no out element, done() never ran, and the whole DOM becomes the failure
            // message.
            val json = Regex("<pre id=\"out\">(.*?)</pre>").find(dom)?.groupValues?.get(1) ?: error(dom)
            // Undoes the HTML escaping of the pre's text, with &amp; last so that an escaped
            // entity is not unescaped twice.
            return JSONObject(json.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
        } finally {
            server.stop(0)
        }
    }

    /**
     * Flattens posts to channel:type, leaving nothing after the colon when a body has no type,
     * e.g. perf: or addToCart:.
     */
    private fun JSONObject.channels() = getJSONArray("posts").let { posts ->
        (0 until posts.length()).map { posts.getJSONObject(it).let { p -> p.getString("channel") + ":" + p.getJSONObject("body").optString("type") } }
    }

    @Test
    fun stubLoaderOpensTheModalAndAddToCartSettles() {
        // Sets size M and adds to the cart, then answers that add with true straight away. It adds
        // again without answering, and 4100 ms later reads the answer text of that second add
        // before pressing Close.
        val out = runInChromium(
            Stub.site + "loader.js",
            """
            out.opened = openTalnebexWidget('SKU-H2', 'MY_CLOSET');
            var modal = document.getElementById('talnebex-modal');
            out.title = modal.querySelector('h2').textContent;
            function press(text) {
              [].filter.call(modal.querySelectorAll('button'), function (b) { return b.textContent === text; })[0].click();
            }
            function answer() { return document.getElementById('talnebex-answer').textContent; }
            document.getElementById('talnebex-size').value = 'M';
            press('Add to cart');
            __talnebexAddToCartCallback(posts[posts.length - 1].body.callbackId, true);
            setTimeout(function () {
              out.answered = answer();
              press('Add to cart');
              setTimeout(function () { out.unanswered = answer(); press('Close'); done(); }, 4100);
            }, 0);
            """,
        )
        assertEquals(true, out.getBoolean("opened"))
        assertEquals("SKU-H2 \u00b7 MY_CLOSET", out.getString("title"))
        // One addToCart post per press; the close on the talnebex channel comes before lifecycle
        // modalClosed.
        assertEquals(
            listOf("perf:", "lifecycle:ready", "lifecycle:modalOpened", "addToCart:", "addToCart:", "talnebex:close", "lifecycle:modalClosed"),
            out.channels(),
        )
        // Index 3 is the first addToCart, the one answered true.
        val cart = out.getJSONArray("posts").getJSONObject(3).getJSONObject("body")
        assertTrue(cart.getString("callbackId").startsWith("cb_"))
        assertEquals(listOf("SKU-H2", "M", 1, true), listOf(cart["productCode"], cart["size"], cart["quantity"], cart["fromTalnebex"]))
        assertEquals(12.5, cart.getJSONObject("payload").getDouble("price"), 0.0)
        assertEquals("true", out.getString("answered"))
        // The unanswered second add shows false after the wait.
        assertEquals("false", out.getString("unanswered"))
        // The quote in the browser id reaches the cookie as it is, and the customer id is stored
        // under the stub's cookie name.
        assertTrue(out.getString("cookie"), out.getString("cookie").contains("browserID=b'1; shopper_id=c-1"))
    }

    @Test
    fun aLoaderThatFailsToLoadIsReported() {
        // A customer id read with its trailing line break must not break the page's script.
        val out = runInChromium(Stub.site + "missing.js", "out.opened = openTalnebexWidget('SKU-H3', 'MY_CLOSET'); done();", "c-3\n")
        // With the loader missing, the open call returns false and the only post is a loader-stage
        // error, which WebViewKeeper turns into LoaderLoadFailed.
        assertEquals(false, out.getBoolean("opened"))
        assertEquals(listOf("lifecycle:error"), out.channels())
        assertEquals("loader", out.getJSONArray("posts").getJSONObject(0).getJSONObject("body").getString("stage"))
    }
}
