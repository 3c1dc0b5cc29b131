package vet.inpulse.krafiks.wgpu

/**
 * Global flag to control debug label creation across the application.
 */
object DebugFlags {
    /**
     * A compile-time constant, so checks against it are resolved at build time.
     */
    const val DEBUG_LABELS_ENABLED = false
}
