/*
 * Defines the closed set of failures the SDK reports as exceptions; being sealed, a `when` over it
 * can cover every case, and two cases carry a detail string.
 */
package com.talnebex.styler.sdk

/** Errors surfaced by the SDK. */
sealed class TalnebexStylerError : Exception() {
    class LoaderLoadFailed(
        val url: String,
    ) : TalnebexStylerError()

    object WidgetInitTimeout : TalnebexStylerError() {
        /**
         * Java serialization would otherwise create a second instance; returning the singleton
         * keeps deserialized errors identical to this object.
         */
        private fun readResolve(): Any = WidgetInitTimeout
    }

    object ModalMountTimeout : TalnebexStylerError() {
        private fun readResolve(): Any = ModalMountTimeout
    }

    class WebViewNavigationFailed(
        val description: String,
    ) : TalnebexStylerError()

    object HostPageUnavailable : TalnebexStylerError() {
        private fun readResolve(): Any = HostPageUnavailable
    }
}
