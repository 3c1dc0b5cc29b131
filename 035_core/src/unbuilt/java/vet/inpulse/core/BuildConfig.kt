package vet.inpulse.core

/**
 * App version.
 */
object BuildConfig {
    /**
     * Inlined into callers at compile time, so dependents must be rebuilt after changes.
     */
    const val VERSION = "26.12.0"
}
