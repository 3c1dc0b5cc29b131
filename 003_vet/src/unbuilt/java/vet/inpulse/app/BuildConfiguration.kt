/*
 * Compile-time constants for version strings, app name and the production flag.
 */
package vet.inpulse.app

object BuildConfiguration {
    const val VERSION = "25.4.1"
    const val LIBS_VERSION = "25.7.1"
    const val APP_NAME = "INpulse One"
    const val IS_PRODUCTION = true
}
