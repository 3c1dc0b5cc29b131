/*
 * Notification contract whose level defaults to ERROR and display type to SNACKBAR unless
 * overridden.
 */
package vet.inpulse.app.shared.utils

import vet.inpulse.shared.log.LogLevel

interface AppNotification {
    val level: LogLevel
        get() = LogLevel.ERROR

    val type: NotificationType
        get() = NotificationType.SNACKBAR

}
