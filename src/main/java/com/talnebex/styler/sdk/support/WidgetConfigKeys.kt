/*
 * Key names for widget config and cookies; WidgetConfigFetcher reads USER_ID_COOKIE_KEY from the
 * response.
 */
package com.talnebex.styler.sdk.support

object WidgetConfigKeys {
    const val USER_ID_COOKIE_KEY       = "widget_store_user_id_key"
    const val CLIENT_BROWSER_ID_COOKIE = "browserID"
    const val DEV_USER_ID_COOKIE_NAME  = "userid1"
}
