/*
 * Decides what happens after the profile view model reports a save, based on which confirmation
 * dialog led to that save. If the pending action was starting acquisition or exporting a PDF, it
 * runs that action now that the record is stored and clears the dialog flag. Otherwise it sends
 * the saved record's id to a receiver, but only when the screen has one.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.shared.utils.DefaultAppEventBus
import vet.inpulse.core.models.model.KnownSpecies

class AnestheticRecordSavedCollector(
	private val screen: AnestheticRecordProfileScreen,
	private val eventBus: RegistrationAppEventBus,
	private val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
	private val viewModel: AnestheticRecordProfileViewModel,
	private val knownSpecies: State<KnownSpecies>,
	private val openSelectKnownSpeciesDialog: MutableState<Boolean>,
	private val confirmSaveBeforeExportPdfDialog: MutableState<Boolean>,
	private val inpulseSettings: InpulseSettings,
	private val scope: CoroutineScope,
	private val recordString: String,
	private val refCode: State<String>,
	private val patientName: State<String>,
	private val selectedRecordStart: State<Long>,
	private val isSelectingPdfPath: MutableState<Boolean>,
) : FlowCollector<Uuid> {

	override suspend fun emit(value: Uuid) {
		when {
			// This branch is checked first, so if both confirmation flags are true, acquisition
			// starts and the PDF flag stays set until the next save.
			confirmSaveBeforeStartAcquisitionDialog.value -> {
				AnestheticRecordProfileScreen.startAcquisition(
					viewModel = viewModel,
					knownSpecies = knownSpecies,
					openSelectKnownSpeciesDialog = openSelectKnownSpeciesDialog,
				)
				// The flag is cleared only after startAcquisition returns, so later saves do not
				// start acquisition again. If that call throws, the flag stays true.
				confirmSaveBeforeStartAcquisitionDialog.value = false
			}

			confirmSaveBeforeExportPdfDialog.value -> {
				AnestheticRecordProfileScreen.getPathToSavePdf(
					viewModel = viewModel,
					inpulseSettings = inpulseSettings,
					scope = scope,
					recordString = recordString,
					refCode = refCode,
					patientName = patientName,
					selectedRecordStart = selectedRecordStart,
					isSelectingPdfPath = isSelectingPdfPath,
				)
				// The flag is reset so that a later save does not ask for a PDF path again.
				confirmSaveBeforeExportPdfDialog.value = false
			}

			else -> {
				// With no receiverId, a plain save sends no event. Otherwise the receiver gets the
				// id that onSaved emitted.
				if (screen.receiverId != null) {
					(eventBus as DefaultAppEventBus).sendEvent(
						RegistrationAppEvent.AnestheticRecordPicked(
							receiverId = screen.receiverId,
							recordId = value,
						),
					)
				}
			}
		}
	}
}
