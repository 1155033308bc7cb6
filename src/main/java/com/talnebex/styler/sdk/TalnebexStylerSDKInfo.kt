package com.talnebex.styler.sdk

/**
 * Build-time SDK info: environment, version and build time.
 */
object TalnebexStylerSDKInfo {
    /**
     * value is the lowercase text used in summary, not the enum name.
     */
    enum class Environment(val value: String) {
        DEV("dev"),
        PROD("prod")
    }

    val environment: Environment = Environment.DEV
    val version: String = BuildConfig.SDK_VERSION
    val buildTime: String = BuildConfig.BUILD_TIME

    /** `"dev · 0.0.2"` — environment value and version. */
    val summary: String
        get() = "${environment.value} · $version"
}
