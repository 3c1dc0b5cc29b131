package vet.inpulse.notifier

/**
 * A streamed frame from the notifier server: either a delivered [Notification] or a [Retraction].
 */
@Suppress("ConstructorParameterNaming")
sealed interface StreamEvent {
    /**
     * Wraps a delivered notification so stream consumers can exhaustively match both frame kinds.
     */
    data class Delivered(val `notification`: Notification) : StreamEvent

    /**
     * Wraps a retraction frame whose ids withdraw earlier delivered notifications.
     */
    data class Retracted(val `retraction`: Retraction) : StreamEvent
}
