/*
 * Builds the pre-anesthetic evaluation tab for one anesthetic record. It gets a screen-scoped view
 * model for the record, collects each of its state flows and passes the values, plus a change
 * callback per field, into a stateless view. Label lookups for the choice fields come from a
 * StringsRepository injected through Koin.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import org.koin.compose.koinInject
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordPreView
import vet.inpulse.core.models.repository.StringsRepository

@Composable
fun Screen.AnestheticRecordPreTab(recordId: Uuid) {
    // The factory runs only when this Screen has no model of this type yet, so the same instance
    // is reused across recompositions.
    val viewModel = rememberScreenModel { AnestheticRecordProfileViewModel(recordId) }
    val stringsRepository = koinInject<StringsRepository>()

    // Each collectAsState read recomposes the tab whenever that flow emits, so edits sent back
    // through the view model show up here.
    val cardiacFrequency by viewModel.cardiacFrequency.collectAsState()
    val respiratoryFrequency by viewModel.respiratoryFrequency.collectAsState()
    val temperature by viewModel.temperature.collectAsState()
    val crt by viewModel.crt.collectAsState()
    val hoursInFasting by viewModel.hoursInFasting.collectAsState()

    val patientState by viewModel.patientState.collectAsState()
    val asaClassification by viewModel.asaClassification.collectAsState()
    val painScale by viewModel.painScale.collectAsState()
    val hydrationLevel by viewModel.hydrationLevel.collectAsState()

    // The local names differ from the flow names, but they are passed on unchanged as preEvalExams
    // and preEvalDrugs.
    val otherExamsDescription by viewModel.preEvalExams.collectAsState()
    val ongoingMedicationDescription by viewModel.preEvalDrugs.collectAsState()

    // Numeric text is parsed before it reaches the view model, so empty or bad text is sent as
    // null. For example, "38.5" becomes 38.5f for temperature, while "12.5" becomes null for
    // cardiac frequency, which is parsed with toIntOrNull.
    AnestheticRecordPreView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        cardiacFrequency = cardiacFrequency,
        respiratoryFrequency = respiratoryFrequency,
        temperature = temperature,
        crt = crt,
        hoursInFasting = hoursInFasting,

        patientState = patientState,
        asaClassification = asaClassification,
        painScale = painScale,
        hydrationLevel = hydrationLevel,

        preEvalExams = otherExamsDescription,
        preEvalDrugs = ongoingMedicationDescription,

        getStringPatientState = stringsRepository::getPatientState,
        getStringASAClassification = stringsRepository::getClassificationASA,
        getStringPainScale = stringsRepository::getPain,
        getStringHydrationLevel = stringsRepository::getHydration,

        onCardiacFrequencyChange = { viewModel.changeCardiacFrequency(it.toIntOrNull()) },
        onRespiratoryFrequencyChange = { viewModel.changeRespiratoryFrequency(it.toIntOrNull()) },
        onTemperatureChange = { viewModel.changeTemperature(it.toFloatOrNull()) },
        onCrtChange = { viewModel.changeCrt(it.toFloatOrNull()) },
        onHoursInFastingChange = { viewModel.changeHoursInFasting(it.toIntOrNull()) },
        onPatientStateChange = { viewModel.changePatientState(it) },
        onASAClassificationChange = { viewModel.changeAsaClassification(it) },
        onPainScaleChange = { viewModel.changePainScale(it) },
        onHydrationLevelChange = { viewModel.changeHydrationLevel(it) },

        onPreEvalExamsChange = { viewModel.changePreEvalExams(it) },
        onPreEvalDrugsChange = { viewModel.changePreEvalDrugs(it) }
    )
}
