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
 * Starts at density 1 so reads before any real density is stored still get a usable value.
 */
@Suppress("MagicNumber")
private val currentDensityRef = atomic(initial = Density(density = 1f))

/**
 * Backed by an atomic reference so reads and writes from different threads see a whole Density.
 */
internal var currentDensity: Density by currentDensityRef

/**
 * Every Organization access goes to registration, whatever its contents.
 */
internal fun getHomeScreen(
	selectedAccess: AccessOption,
): Screen = when (selectedAccess) {
	AccessOption.TelemedicineCenter -> TelemedicineScreen()
	is AccessOption.Organization -> RegistrationScreen()
}

/**
 * Dialog notifications get an empty message here.
 */
internal suspend fun RootNotification.getMessage(): String = if (type == NotificationType.DIALOG)
	""
else when (this) {
	RootNotification.FailedToSignOut -> getString(Res.string.failed_to_sign_out)
	RootNotification.FailedToChangeDatabase -> getString(Res.string.error_while_changing_database)
	// These two share one generic message instead of having their own.
	RootNotification.AccessOptionChanged,
	RootNotification.ChangeAccessNotAvailable ->
		getString(Res.string.invalid_notification_type)

	RootNotification.VerifyConnection -> getString(Res.string.check_your_internet_connection)
}
