/*
 * Helpers shared by the root screens. They keep a process-wide `Density` value, choose the home
 * screen for a selected access option, and turn a root notification into localized text. Resources
 * are loaded through Compose Resources' suspending `getString`.
 */
package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.Density
import cafe.adriel.voyager.core.screen.Screen
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.error_while_changing_database
import zalnenex.app.generated.resources.failed_to_sign_out
import zalnenex.app.generated.resources.invalid_notification_type
import kotlinx.atomicfu.atomic
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.screens.RegistrationScreen
import vet.inpulse.app.root.viewModels.RootNotification
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.utils.NotificationType
import vet.inpulse.app.telemedicineCenter.screens.TelemedicineScreen

/**
 * The atomic delegate gives reads and writes of the shared density that are safe across threads,
 * starting at scale 1.
 */
internal var currentDensity by atomic(Density(1f))

internal fun getHomeScreen(
    selectedAccess: AccessOption
): Screen = when (selectedAccess) {
    is AccessOption.Organization -> {
        RegistrationScreen()
    }

    AccessOption.TelemedicineCenter -> TelemedicineScreen()
}

internal suspend fun getMessage(notification: RootNotification): String {
    // Dialog-type notifications return before any resource lookup, so only the other types reach
    // the mapping below.
    if (notification.type == NotificationType.DIALOG) return String()

    return when (notification) {
        RootNotification.FailedToSignOut -> getString(Res.string.failed_to_sign_out)
        RootNotification.FailedToChangeDatabase -> getString(Res.string.error_while_changing_database)
        // Both of these notifications show the same resource text.
        RootNotification.ChangeAccessNotAvailable,
        RootNotification.AccessOptionChanged -> getString(Res.string.invalid_notification_type)

        RootNotification.VerifyConnection -> getString(Res.string.check_your_internet_connection)
    }
}
