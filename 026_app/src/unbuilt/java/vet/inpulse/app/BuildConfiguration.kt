package vet.inpulse.app

/**
 * Important keys that configure which environment, the app is built for.
 */
object BuildConfiguration {
    /**
     * Const values are copied into every caller at compile time, so modules using these keys must
     * be rebuilt after any change.
     */
    const val VERSION = "26.3.3"
    const val LIBS_VERSION = "26.14.1"
    const val APP_NAME = "Cardia Suite"
    const val IS_PRODUCTION = true
    const val PUBLISH_TYPE = "production"
    const val CDN_URL_PRODUCTION =
        "https://cdn.example/release"
    const val CDN_URL_BETA =
        "https://cdn.example/beta"
    const val CDN_URL_EXTRA =
        "https://cdn.example/extra"
}
