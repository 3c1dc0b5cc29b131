/*
 * Holds the version string as a compile-time constant on a singleton object.
 */
package vet.inpulse.core

object BuildConfig {
    /**
     * Callers inline this const value, so they need recompiling when it changes.
     */
    const val VERSION: String =  "26.2.4"
}
