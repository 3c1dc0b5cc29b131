/*
 * Compile-time constants for the app and library versions, app name and production flag.
 */
package vet.inpulse.app

object BuildConfiguration {
    const val VERSION = "26.1.0"

    const val LIBS_VERSION = "26.6.0"

    const val APP_NAME = "INpulse One"

    const val IS_PRODUCTION = true
}
