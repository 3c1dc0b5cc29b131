package vet.inpulse.app.shared.views

/**
 * State of a button that starts a long action: IN_PROGRESS shows the progress content and blocks
 * further clicks.
 */
enum class ButtonStatus {
    /**
     * Default state: normal content, clicks accepted.
     */
    IDLE,
    IN_PROGRESS,
}
