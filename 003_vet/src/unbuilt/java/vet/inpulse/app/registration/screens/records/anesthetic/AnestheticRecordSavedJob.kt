/*
 * Holds everything the saved-record collector needs and starts that collector on the view model's
 * onSaved flow. The dialog flags and Compose states are passed by reference, so the collector
 * reads their current values at each save, and the screen sees the flags it resets.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Passes every field unchanged to a new collector. Collection handles one saved id at a time and
 * does not return while onSaved is still being collected.
 */
suspend fun AnestheticRecordSavedJob.collectAll() {
	viewModel.onSaved.collect(
		AnestheticRecordSavedCollector(
			screen = screen,
			eventBus = eventBus,
			confirmSaveBeforeStartAcquisitionDialog = confirmSaveBeforeStartAcquisitionDialog,
			viewModel = viewModel,
			knownSpecies = knownSpecies,
			openSelectKnownSpeciesDialog = openSelectKnownSpeciesDialog,
			confirmSaveBeforeExportPdfDialog = confirmSaveBeforeExportPdfDialog,
			inpulseSettings = inpulseSettings,
			scope = scope,
			recordString = recordString,
			refCode = refCode,
			patientName = patientName,
			selectedRecordStart = selectedRecordStart,
			isSelectingPdfPath = isSelectingPdfPath,
		),
	)
}

/**
 * The collector does not use scope itself and only hands it on to getPathToSavePdf.
 */
class AnestheticRecordSavedJob(
	val viewModel: AnestheticRecordProfileViewModel,
	val screen: AnestheticRecordProfileScreen,
	val eventBus: RegistrationAppEventBus,
	val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
	val knownSpecies: State<KnownSpecies>,
	val openSelectKnownSpeciesDialog: MutableState<Boolean>,
	val confirmSaveBeforeExportPdfDialog: MutableState<Boolean>,
	val inpulseSettings: InpulseSettings,
	val scope: CoroutineScope,
	val recordString: String,
	val refCode: State<String>,
	val patientName: State<String>,
	val selectedRecordStart: State<Long>,
	val isSelectingPdfPath: MutableState<Boolean>,
)
