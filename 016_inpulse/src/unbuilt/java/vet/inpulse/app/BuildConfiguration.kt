/*
 * Holds compile-time constants for the version, app name, publish type and CDN base URLs, read
 * elsewhere as BuildConfiguration fields.
 */
package vet.inpulse.app

object BuildConfiguration {
    const val VERSION = "26.2.1"
    const val LIBS_VERSION = "26.12.0"
    const val APP_NAME = "INpulse One"
    const val IS_PRODUCTION = true
    const val PUBLISH_TYPE = "production"
    const val CDN_URL_PRODUCTION = "https://cdn.example/one"
    const val CDN_URL_BETA = "https://cdn.example/one-beta"
    const val CDN_URL_EXTRA = "https://cdn.example/one-extra"
}
