package com.talnebex.styler.sdk.support

/**
 * Every level is a no-op, so a log call costs only its lambda.
 */
object ZLog {
    private const val TAG = "TalnebexStyler"

    // Logging output is disabled; messages are never evaluated.
    fun debug(message: () -> String) {

    }

    fun hook(message: () -> String) {

    }

    fun error(message: () -> String) {

    }

    fun open(message: () -> String) {

    }
}
