/*
 * Pairs a profile view model with a snackbar sender, and collectAll feeds every emitted
 * notification through the snackbar collector.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

/**
 * Does not return while notifications is still being collected.
 */
suspend fun AnestheticRecordNotificationsJob.collectAll() {
	viewModel.notifications.collect(
		AnestheticRecordNotificationCollector(
			snackbarSender = snackbarSender,
		),
	)
}

class AnestheticRecordNotificationsJob(
	val viewModel: AnestheticRecordProfileViewModel,
	val snackbarSender: AppSnackbarSender,
)
