/*
 * Shows and edits the general details of one anesthetic record as a tab of a Voyager screen. It
 * builds a screen-scoped view model for the record id, collects that model's state flows and the
 * app's temperature-unit preference, and passes the values and callbacks to
 * AnestheticRecordInfoView. Text edits go straight to the model's change methods. Selection
 * changes push a list screen, and each list screen receives the model's id so it can return its
 * choice.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.uuid.Uuid
import org.koin.compose.koinInject
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordInfoView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.resolveUseFahrenheit
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Declared as an extension on Screen because rememberScreenModel is only available in that
 * receiver, so this tab can only be called from inside a Screen's content.
 */
@Composable
fun Screen.AnestheticRecordInfoTab(recordId: Uuid) {
    // Voyager caches the model for the enclosing Screen and runs this factory only when no model
    // is cached yet. A different recordId passed on a later recomposition of the same Screen
    // therefore keeps the model built for the first id.
    val viewModel = rememberScreenModel { AnestheticRecordProfileViewModel(recordId) }
    // Both koinInject calls resolve from the running Koin container, so StringsRepository and
    // AppPreferences must be registered there before this tab composes.
    val stringsRepository = koinInject<StringsRepository>()
    val preferences = koinInject<AppPreferences>()
    // Collecting the preference flow recomposes the tab whenever the unit changes, so the suffix
    // passed to the chart view follows the setting without reopening the record.
    val preferredTemperatureUnit by preferences.selectedTemperatureUnit.collectAsState()
    // The chart receives only a suffix string: "°F" when resolveUseFahrenheit returns true for the
    // stored preference, and "°C" otherwise.
    val temperatureUnitSuffix = if (resolveUseFahrenheit(preferredTemperatureUnit)) "°F" else "°C"
    // currentOrThrow throws when no Navigator is in the composition, so this tab must be hosted
    // under a Voyager Navigator for the picker callbacks to work.
    val navigator = LocalNavigator.currentOrThrow

    // Every flow below is collected separately, and a change in any one of them recomposes the
    // whole tab.
    val refCode by viewModel.refCode.collectAsState()
    val procedureDescription by viewModel.procedureDescription.collectAsState()
    val patient by viewModel.patientName.collectAsState()
    // The raw start value is formatted through getDateAtTime on each recomposition, so the shown
    // exam date follows later changes to the selected start.
    val recordStart by viewModel.selectedRecordStart.collectAsState()
    val surgeon by viewModel.surgeonName.collectAsState()
    val responsible by viewModel.responsibleName.collectAsState()
    val establishmentName by viewModel.establishmentName.collectAsState()
    val auxiliary1Name by viewModel.auxiliary1Name.collectAsState()
    val auxiliary2Name by viewModel.auxiliary2Name.collectAsState()
    // The selected* objects are used only to supply the current ids given to the pickers. The
    // matching *Name flows above supply the text that is displayed, so the two groups are read
    // side by side.
    val selectedPatient by viewModel.selectedPatient.collectAsState()
    val selectedSurgeon by viewModel.selectedSurgeon.collectAsState()
    val selectedResponsible by viewModel.selectedResponsible.collectAsState()
    val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()
    val selectedAuxiliary1 by viewModel.selectedAuxiliary1.collectAsState()
    val selectedAuxiliary2 by viewModel.selectedAuxiliary2.collectAsState()
    // The sync error goes to the view's syncErrorMessage slot, the only error message this tab
    // supplies.
    val syncError by viewModel.syncError.collectAsState()
    // The chart preview state is passed to the view as it is, without any conversion in this tab.
    val chartPreview by viewModel.chartPreviewState.collectAsState()

    // Every picker screen gets the current selection's id, or null when nothing is selected,
    // together with viewModel.id so the chosen item can be routed back to this model. The four
    // veterinarian roles share one list screen and differ only in their VeterinarianType. The
    // delete callbacks clear a selection by passing null to the matching change method.
    // speciesErrorMessage is always null from this tab, so only syncError is shown here.
    AnestheticRecordInfoView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("anestheticRecordInfoView"),
        chartPreviewState = chartPreview,
        temperatureUnitSuffix = temperatureUnitSuffix,
        examDate = stringsRepository.getDateAtTime(recordStart),
        referenceCode = refCode,
        speciesErrorMessage = null,
        syncErrorMessage = syncError,
        procedure = procedureDescription,
        patientName = patient,
        anesthetistName = responsible,
        surgeonName = surgeon,
        firstAuxiliaryName = auxiliary1Name,
        secondAuxiliaryName = auxiliary2Name,
        establishmentName = establishmentName,
        onProcedureChanged = { viewModel.changeProcedureDescription(it) },
        onReferenceCodeChanged = { viewModel.changeRefCode(it) },
        onPatientChangeRequest = { navigator.push(PatientListScreen(selectedPatient?.id, viewModel.id)) },
        onAnesthetistChangeRequest = {
            navigator.push(
                VeterinarianListScreen(
                    selectedResponsible?.id,
                        VeterinarianReceiver(
                            viewModel.id,
                            VeterinarianType.RESPONSIBLE
                        )
                )
            )
        },
        onSurgeonChangeRequest = {
            navigator.push(
                VeterinarianListScreen(
                    selectedSurgeon?.id,
                    VeterinarianReceiver(
                        viewModel.id,
                        VeterinarianType.SURGEON
                    )
                )
            )
        },
        onEstablishmentChangeRequest = { navigator.push(EstablishmentListScreen(selectedEstablishment?.id, viewModel.id)) },
        onFirstAuxiliaryChangeRequest = {
            navigator.push(
                VeterinarianListScreen(
                    selectedAuxiliary1?.id,
                    VeterinarianReceiver(
                        viewModel.id,
                        VeterinarianType.AUXILIARY_1
                    )
                )
            )
        },
        onSecondAuxiliaryChangeRequest = {
            navigator.push(
                VeterinarianListScreen(
                    selectedAuxiliary2?.id,
                    VeterinarianReceiver(
                        viewModel.id,
                        VeterinarianType.AUXILIARY_2
                    )
                )
            )
        },
        onPatientClearAction = { viewModel.changePatient(null) },
        onAnesthetistClearAction = { viewModel.changeResponsible(null) },
        onSurgeonClearAction = { viewModel.changeSurgeon(null) },
        onEstablishmentClearAction = { viewModel.changeEstablishment(null) },
        onFirstAuxiliaryClearAction = { viewModel.changeAuxiliary1(null) },
        onSecondAuxiliaryClearAction = { viewModel.changeAuxiliary2(null) },
    )
}
