/*
 * Publishes notifications through a shared flow that any number of collectors can observe. With
 * the default replay of 0, a notification emitted while nobody is collecting is not kept for later
 * subscribers.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class DefaultNotificationProducer<NotificationType : AppNotification>(
    replay: Int = 0,
    capacity: Int = 8,
    onBufferOverflow: BufferOverflow = BufferOverflow.DROP_OLDEST,
) : NotificationProducer<NotificationType> {
    override val notifications: MutableSharedFlow<NotificationType> =
        MutableSharedFlow(replay, capacity, onBufferOverflow)

    override fun emitNotification(notification: NotificationType) {
        // With DROP_OLDEST, tryEmit always succeeds and the oldest buffered notification is
        // discarded.
        notifications.tryEmit(notification)
    }
}
