package com.talnebex.styler.sdk

/** Which widget entry point to open. [PRODUCT_DETAIL] is the default. */
enum class TalnebexStylerEntry {
    /**
     * The default full product experience.
     */
    PRODUCT_DETAIL,

    /** Build-a-Look screen. */
    BUILD_A_LOOK,

    /** The shopper's saved items (my closet). */
    MY_CLOSET,
}
