/*
 * Pairs a profile view model with a navigator so that deletion events from the view model navigate
 * back.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel

/**
 * Does not return while onDeleted is still being collected, and each emission pops one screen.
 */
suspend fun AnestheticRecordDeletedJob.collectAll() {
	viewModel.onDeleted.collect(
		AnestheticRecordDeletedCollector(
			navigator = navigator,
		),
	)
}

class AnestheticRecordDeletedJob(
	val viewModel: AnestheticRecordProfileViewModel,
	val navigator: Navigator,
)
