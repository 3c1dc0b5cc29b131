package vet.inpulse.app.shared.utils

/**
 * Error message item to be displayed in the UI
 */
data class ErrorMessage(
    val text: String,
    val level: Level = Level.ERROR,
) {
    /**
     * WARNING and ERROR are the only severities an entry can carry; ERROR is the default.
     */
    enum class Level {
        WARNING,
        ERROR,
    }
}
