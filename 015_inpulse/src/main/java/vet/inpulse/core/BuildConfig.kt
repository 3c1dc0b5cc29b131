/*
 * Exposes the build's version string as a compile-time constant.
 */
package vet.inpulse.core

public object BuildConfig {
    public const val VERSION: String = "26.16.3"
}
