/*
 * Converts each anesthetic record notification into snackbar visuals, keeping its message and
 * level, and passes the result to the shared snackbar sender.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * Collect notifications from the AnestheticRecordProfileViewModel and send them to snackbar.
 */
class AnestheticRecordNotificationCollector(
	private val snackbarSender: AppSnackbarSender,
) : FlowCollector<AnestheticRecordNotification> {

	override suspend fun emit(value: AnestheticRecordNotification) {
		// Because emit awaits send, the next notification is handled only after send returns for
		// this one.
		snackbarSender.send(
			AppNotificationContent(
				AppSnackbarVisuals(
					message = value.getMessage(),
					level = value.level,
				),
			),
		)
	}
}
