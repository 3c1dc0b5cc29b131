package vet.inpulse.chat.events

import kotlin.time.Instant

/**
 * Events tied to a specific channel
 */
sealed class CidEvent : ChatEvent() {
    abstract val cid: String
    abstract val channelType: String
    abstract val channelId: String
    /**
     * Nullable, so consumers must handle channels without a last-message timestamp.
     */
    abstract val channelLastMessageAt: Instant?
}
