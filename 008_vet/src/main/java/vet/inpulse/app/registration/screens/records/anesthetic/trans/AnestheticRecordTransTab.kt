/*
 * Builds the trans tab of an anesthetic record. It gets a screen-scoped view model for the record,
 * collects its state flows, and passes the values plus remembered callbacks to a stateless view.
 * Edits go back through the view model's change methods, while events and drug infusions open as
 * screens pushed for the same record id. Choosing the anesthesia end time shows a date-time picker
 * dialog, driven by a local flag that saving or dismissing clears.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_anesthesia_end_time_text
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.trans.events.MonitorEventsListScreen
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.AnestheticRecordTransView
import vet.inpulse.app.registration.views.shared.DateTimePickerDialog
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.repository.StringsRepository

@Composable
fun Screen.AnestheticRecordTransTab(recordId: Uuid) {
    // rememberScreenModel keeps one view model for the lifetime of this Screen, so recompositions
    // reuse it instead of building a new one.
    val viewModel = rememberScreenModel { AnestheticRecordProfileViewModel(recordId) }
    val strings = koinInject<StringsRepository>()
    val navigator = LocalNavigator.currentOrThrow
    val ventilation by viewModel.ventilation.collectAsState()
    val regionalBlock by viewModel.regionalBlock.collectAsState()
    val preAnaestheticMedication by viewModel.preAnestheticMedication.collectAsState()
    val anaesthesiaMedication by viewModel.anestheticInductionMedication.collectAsState()
    val recordStart by viewModel.selectedRecordStart.collectAsState()
    val anaesthesiaEnd by viewModel.selectedAnesthesiaEnd.collectAsState()
    val isPersisted by viewModel.isPersisted.collectAsState()
    // The flag is local UI state, not part of the view model, and it resets when the tab leaves
    // composition; true shows the picker dialog at the end.
    var isShowingSelectAnesthesiaEnd by remember { mutableStateOf(false) }
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // Keyed on windowSizeClass, so the compact check is rebuilt only when the size class object
    // changes.
    val isInCompactMode by remember(windowSizeClass) {
        derivedStateOf { windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact }
    }
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 8.dp)
    // Remembering these lambdas and method references keeps the same instances across
    // recompositions, so the view gets stable callbacks.
    val ventilationToText = remember(strings) {
        { it: Ventilation -> strings.getVentilation(it) }
    }
    val onVentilationChange = remember(viewModel) {
        viewModel::changeVentilation
    }
    val onAnesthesiaEndChangeRequest = remember { { isShowingSelectAnesthesiaEnd = true } }
    val onRegionalBlockChange = remember(viewModel) {
        viewModel::changeRegionalBlock
    }
    val onPreAnestheticMedicationChange = remember(viewModel) {
        viewModel::changePreAnestheticMedication
    }
    val onAnestheticInductionMedicationChange = remember(viewModel) {
        viewModel::changeAnestheticInductionMedication
    }
    val onOpenEvents = remember(navigator, recordId) {
        { navigator.push(MonitorEventsListScreen(recordId)) }
    }
    val onOpenDrugInfusions = remember(navigator, recordId) {
        { navigator.push(MonitorDrugInfusionsListScreen(recordId)) }
    }
    // Passing null clears the end time, so the next time the picker opens it starts at the current
    // UTC time.
    val onClearAnesthesiaEnd = remember(viewModel) {
        { viewModel.changeAnesthesiaEnd(null) }
    }
    // Arguments are positional, so their order must match the view's parameter list. Both times
    // are formatted through getDateAtTime, and anaesthesiaEnd may be null here.
    AnestheticRecordTransView(
        modifier,
        ventilation,
        strings.getDateAtTime(recordStart),
        strings.getDateAtTime(anaesthesiaEnd),
        regionalBlock,
        preAnaestheticMedication,
        anaesthesiaMedication,
        isPersisted,
        ventilationToText,
        onVentilationChange,
        onAnesthesiaEndChangeRequest,
        onRegionalBlockChange,
        onPreAnestheticMedicationChange,
        onAnestheticInductionMedicationChange,
        onOpenEvents,
        onOpenDrugInfusions,
        onClearAnesthesiaEnd,
    )
    // The picker stays composed only while the flag is true, so closing it removes it entirely.
    if (isShowingSelectAnesthesiaEnd) {
        // With no end time set, the picker preselects the current UTC time.
        DateTimePickerDialog(
            title = stringResource(Res.string.select_anesthesia_end_time_text),
            selectedDateTime = anaesthesiaEnd ?: nowUtc(),
            isInCompactScreen = isInCompactMode,
            onDismissRequest = remember { { isShowingSelectAnesthesiaEnd = false } },
            onDateSaveRequest = remember(viewModel) {
                {
                    // The value is saved through the view model before the flag closes the dialog,
                    // and the tab then reads the saved value from the selectedAnesthesiaEnd flow.
                    viewModel.changeAnesthesiaEnd(it)
                    isShowingSelectAnesthesiaEnd = false
                }
            }
        )
    }
}
