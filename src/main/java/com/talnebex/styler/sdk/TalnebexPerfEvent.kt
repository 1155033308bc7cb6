package com.talnebex.styler.sdk

/**
 * A diagnostic timing event emitted by the SDK.
 *
 * @property label a short description of the event.
 * @property elapsedMs elapsed time in milliseconds.
 * @property kind coarse classification, useful for filtering a log view.
 */
class TalnebexPerfEvent(
    val label: String,
    val elapsedMs: Int,
    val kind: Kind,
) {
    /** Coarse classification of a [TalnebexPerfEvent]. */
    sealed class Kind {
        /** A lifecycle mark. */
        object Mark : Kind()

        /** A network call observed while warming the widget. */
        object Net : Kind()

        /** Rendered verbatim as a line. @property raw the raw line (fallback). */
        class Other(val raw: String) : Kind()
    }
}
