package com.talnebex.styler.sdk.presentation

import android.app.Activity
import android.os.Bundle

/** The widget's full-screen screen: its content is the WebView that [WebViewKeeper] keeps. */
class TalnebexStylerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebViewKeeper.show(this)
    }

    override fun onDestroy() {
        WebViewKeeper.hide(this)
        super.onDestroy()
    }
}
