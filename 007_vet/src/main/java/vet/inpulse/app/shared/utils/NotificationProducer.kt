/*
 * Pairs a flow of one AppNotification subtype with a method accepting new notifications.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.flow.Flow

interface NotificationProducer<NotificationType : AppNotification> {
    val notifications: Flow<NotificationType>

    fun emitNotification(notification: NotificationType)
}
