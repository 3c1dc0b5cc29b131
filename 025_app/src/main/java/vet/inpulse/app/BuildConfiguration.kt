/*
 * Holds compile-time build constants: release identifiers, the display name, production flags and
 * three asset CDN base addresses.
 */
package vet.inpulse.app

object BuildConfiguration {
    const val VERSION = "26.4.4"
    const val LIBS_VERSION = "26.16.3"
    const val APP_NAME = "Heartline Studio"
    /**
     * Both flags are const, so their values are inlined at each use site.
     */
    const val IS_PRODUCTION: Boolean = true
    const val PUBLISH_TYPE: String = "production"

    const val CDN_URL_PRODUCTION: String = "https://cdn.vendor-assets.example/one"
    const val CDN_URL_BETA: String = "https://cdn.vendor-assets.example/one-beta"
    const val CDN_URL_EXTRA: String = "https://cdn.vendor-assets.example/one-extra"
}
