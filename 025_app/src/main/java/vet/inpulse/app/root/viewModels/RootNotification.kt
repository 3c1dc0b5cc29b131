package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.NotificationType
import vet.inpulse.shared.log.LogLevel


/**
 * Failures and events the root view model reports to the root screen. The two access events are
 * shown as dialogs; the rest go to the snackbar.
 */
sealed interface RootNotification : AppNotification {
    data object FailedToSignOut : RootNotification

    data object FailedToChangeDatabase : RootNotification

    /**
     * Only VerifyConnection changes the level, to WARNING. The two access events change the type
     * to DIALOG instead and keep the default level.
     */
    data object VerifyConnection : RootNotification {
        override val level: LogLevel
            get() = LogLevel.WARNING
    }

    data object AccessOptionChanged : RootNotification {
        override val type: NotificationType
            get() = NotificationType.DIALOG
    }

    data object ChangeAccessNotAvailable : RootNotification {
        override val type: NotificationType
            get() = NotificationType.DIALOG
    }
}
