/*
 * Lists the four CTA class names and joins them into one space-separated string.
 */
package com.talnebex.styler.sdk.support

object WidgetSelectors {

    const val CTA_CLASS_TRY_ON    = "js-talnebex-try-on"
    const val CTA_CLASS_WIDGET_BTN = "talnebex-widget-btn"
    const val CTA_PAGE_TYPE_CLASS = "r-talnebex__btn--pdp"
    const val CTA_HOST_CLASS      = "talnebex-android-host-cta"

    /**
     * Rebuilt on each read, giving "js-talnebex-try-on talnebex-widget-btn r-talnebex__btn--pdp
     * talnebex-android-host-cta".
     */
    val ctaClasses: String
        get() = listOf(
            CTA_CLASS_TRY_ON,
            CTA_CLASS_WIDGET_BTN,
            CTA_PAGE_TYPE_CLASS,
            CTA_HOST_CLASS
        ).joinToString(" ")
}
