/*
 * Holds root-screen helpers: a shared Density value kept in an atomic reference, a mapping from
 * the selected AccessOption to a new Screen, and a lookup from a RootNotification to its localized
 * message text. These pieces share no state, and their calls need no particular order.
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
 * Starts at 1f until something assigns a value, and the atomic reference keeps reads and writes
 * from different threads consistent.
 */
private val currentDensityRef = atomic(Density(1f))
internal var currentDensity: Density
    get() = currentDensityRef.value
    set(value) {
        currentDensityRef.value = value
    }

/**
 * Matches Organization by type, so any of its instances qualify, and TelemedicineCenter as a
 * single object; each call builds a new screen.
 */
internal fun getHomeScreen(selectedAccess: AccessOption): Screen {
    return when (selectedAccess) {
        is AccessOption.Organization -> {
            RegistrationScreen()
        }

        AccessOption.TelemedicineCenter -> {
            TelemedicineScreen()
        }
    }
}

internal suspend fun RootNotification.getMessage(): String {
    // Dialog-type notifications return an empty string without any resource lookup.
    return if (type == NotificationType.DIALOG) {
        ""
    } else {
        getString(
            when (this) {
                RootNotification.FailedToSignOut -> Res.string.failed_to_sign_out
                RootNotification.FailedToChangeDatabase -> Res.string.error_while_changing_database
                RootNotification.ChangeAccessNotAvailable -> Res.string.invalid_notification_type
                RootNotification.AccessOptionChanged -> Res.string.invalid_notification_type
                RootNotification.VerifyConnection -> Res.string.check_your_internet_connection
            }
        )
    }
}
