package vet.inpulse.core

/**
 * Minimal build-time metadata.
 */
object BuildConfig {
    /**
     * As a const, this is copied into callers, so recompile them after changing it.
     */
    const val VERSION = "26.14.1"
}
