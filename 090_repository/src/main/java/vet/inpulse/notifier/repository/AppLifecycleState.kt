package vet.inpulse.notifier.repository

/**
 * App lifecycle state used by [AppLifecycleSource].
 */
enum class AppLifecycleState {
    /**
     * Maps to connect in the binder.
     */
    FOREGROUND,
    /**
     * Maps to a delayed disconnect.
     */
    BACKGROUND,
}
