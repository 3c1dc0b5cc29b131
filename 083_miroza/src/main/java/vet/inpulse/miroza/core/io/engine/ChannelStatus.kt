/*
 * Closed set of channel connection states; only Error carries data, its cause.
 */
package vet.inpulse.miroza.core.io.engine

sealed interface ChannelStatus {
    data object Connecting : ChannelStatus

    data object Connected : ChannelStatus

    data object Disconnecting : ChannelStatus

    data object Disconnected : ChannelStatus

    data class Error(val e: Throwable) : ChannelStatus
}
