package com.talnebex.styler.sdk

/**
 * A simplified view of what the widget sent when the user tapped "Add to cart". The
 * full raw payload is available in [raw] if you need fields Talnebex doesn't expose here.
 */
class TalnebexCartItem(
    val sku: String,
    val size: String,
    val fromTalnebex: Boolean?,
    val quantity: Int?,
    val raw: Map<String, Any?>,
) {
    /** Price as a display string, when the payload includes one. */
    val price: String?
        get() {
            // "price" wins over "formattedPrice" whenever it is non-null, so a "price" that is
            // neither a String nor a Number gives null even when "formattedPrice" is present. A
            // Number is shown as its toString(), so 12.5 becomes "12.5".
            val value = raw["price"] ?: raw["formattedPrice"]
            return when (value) {
                is String -> value
                is Number -> value.toString()
                else -> null
            }
        }
}
