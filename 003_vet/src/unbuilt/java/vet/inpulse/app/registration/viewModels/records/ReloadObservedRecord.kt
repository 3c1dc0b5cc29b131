package vet.inpulse.app.registration.viewModels.records

import vet.inpulse.core.models.model.RecordItem

/**
 * Reloads the record each time the observed record emits.
 */
private suspend fun BaseRecordProfileViewModel.reloadObservedRecord(item: RecordItem) {
	// The record is reloaded by the view model's id; the emitted item's own fields are not used.
	loadRecord(id)
}
