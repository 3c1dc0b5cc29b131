package vet.inpulse.app.shared.utils

/**
 * Different supported screen orientations.
 */
enum class ScreenOrientation {
    /**
     * Consumers that branch on orientation must handle both values.
     */
    PORTRAIT,
    LANDSCAPE,
}
