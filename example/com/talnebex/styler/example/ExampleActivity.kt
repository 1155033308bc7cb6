/*
 * Builds a styler for the stub store with product SKU-1, keeps every item the widget adds in an
 * in-memory cart, logs close and error callbacks, and opens the widget as soon as it reports
 * ready.
 */
package com.talnebex.styler.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.talnebex.styler.sdk.TalnebexCartItem
import com.talnebex.styler.sdk.TalnebexStyler
import com.talnebex.styler.sdk.TalnebexStylerConfig
import com.talnebex.styler.sdk.TalnebexStylerError
import com.talnebex.styler.sdk.TalnebexStylerListener

/** Example host app: prepares the styler for a store of the stubs/ server and opens it once ready. */
class ExampleActivity : Activity() {
    /**
     * Read by the Robolectric runner to see what the widget added; nothing here ever removes
     * items.
     */
    val cart = mutableListOf<TalnebexCartItem>()
    lateinit var styler: TalnebexStyler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = TalnebexStylerConfig(storeId = "demo-store", storeKey = "demo-secret", productCode = "SKU-1")
        styler = TalnebexStyler(applicationContext, config, object : TalnebexStylerListener {
            override fun onAddToCart(item: TalnebexCartItem, completion: (success: Boolean) -> Unit) {
                // Every item is accepted and success is answered at once, so the page is told that
                // the add went through.
                cart += item
                completion(true)
            }

            override fun onClose() {
                Log.i(TAG, "onClose: the widget asked to close")
            }

            override fun onError(error: TalnebexStylerError) {
                Log.w(TAG, "onError: $error")
            }
        })
        // Set before prepare() starts the load, so the ready signal that ends the load already has
        // a handler.
        styler.onReady = { styler.open() }
        styler.prepare()
    }

    companion object {
        const val TAG = "ExampleActivity"
    }
}
