@file:JvmName("NotificationRepositoryProviderKt")

package vet.inpulse.app.root.notifications

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerModule

/** Module-level notifications logger. */
internal val notificationsLogModule: LoggerModule =
    InpulseLogger.register(moduleName = "Notifications", level = LogLevel.DEBUG)
