/*
 * Holds one compile-time version string for the core package.
 */
package vet.inpulse.core

object BuildConfig {
    /**
     * Being const, the string is inlined wherever it is referenced.
     */
    const val VERSION = "26.6.0"
}
