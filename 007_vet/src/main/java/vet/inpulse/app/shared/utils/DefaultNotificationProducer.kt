package vet.inpulse.app.shared.utils

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class DefaultNotificationProducer<NotificationType : AppNotification>(
    replay: Int = 0,
    capacity: Int = 8,
    onBufferOverflow: BufferOverflow = BufferOverflow.DROP_OLDEST,
) : NotificationProducer {
    override val notifications: MutableSharedFlow<NotificationType> =
        MutableSharedFlow(replay, capacity, onBufferOverflow)

    override fun emitNotification(notification: AppNotification) {
        // With DROP_OLDEST, tryEmit always succeeds and the oldest buffered notification is
        // discarded. The cast is unchecked under erasure.
        notifications.tryEmit(notification as NotificationType)
    }
}
