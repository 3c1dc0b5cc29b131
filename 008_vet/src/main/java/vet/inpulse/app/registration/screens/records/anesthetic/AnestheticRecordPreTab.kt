/*
 * Shows the pre-anesthetic evaluation form for one anesthetic record by binding a screen model's
 * state flows to a view that keeps no state. Each flow is collected as Compose state, so a new
 * value from the model recomposes the view. Each edit the view reports is passed back through the
 * matching change method on the model. Labels for the choice fields come from an injected strings
 * repository.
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

/**
 * Pre-anesthetic evaluation tab of one anesthetic record. Like the other tabs it holds no state of
 * its own: fields are read from the screen model and every edit is sent back to it. Numeric fields
 * that do not parse are stored as empty.
 */
@Composable
fun Screen.AnestheticRecordPreTab(recordId: Uuid) {
    // The factory runs only when this screen has no cached model of this type, so the model and
    // its pending edits survive recomposition instead of being rebuilt each frame.
    val viewModel = rememberScreenModel { AnestheticRecordProfileViewModel(recordId) }
    // Resolved from Koin; the label lambdas below call it whenever the view asks for the text of a
    // choice value.
    val strings = koinInject<StringsRepository>()

    // Each collectAsState subscribes to one model flow and starts from its current value, so the
    // form shows what the model holds on first draw.
    val cardiacFrequency by viewModel.cardiacFrequency.collectAsState()
    val respiratoryFrequency by viewModel.respiratoryFrequency.collectAsState()
    val temperature by viewModel.temperature.collectAsState()
    val crt by viewModel.crt.collectAsState()
    val hoursInFasting by viewModel.hoursInFasting.collectAsState()
    val patientState by viewModel.patientState.collectAsState()
    val asaClassification by viewModel.asaClassification.collectAsState()
    val painScale by viewModel.painScale.collectAsState()
    val hydrationLevel by viewModel.hydrationLevel.collectAsState()
    val preEvalExams by viewModel.preEvalExams.collectAsState()
    val preEvalDrugs by viewModel.preEvalDrugs.collectAsState()

    // Numeric callbacks get the raw text: "12a" gives null from toIntOrNull, "36.5" gives 36.5f
    // for temperature, and "36,5" gives null because toFloatOrNull accepts only a dot. Choice and
    // description callbacks pass their value on unchanged.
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
        otherExamsDescription = preEvalExams,
        ongoingMedicationDescription = preEvalDrugs,
        getPatientStateText = { strings.getPatientState(it) },
        getClassificationASAText = { strings.getClassificationASA(it) },
        getPainText = { strings.getPain(it) },
        getHydrationText = { strings.getHydration(it) },
        onCardiacFrequencyChanged = { viewModel.changeCardiacFrequency(it.toIntOrNull()) },
        onRespiratoryFrequencyChanged = { viewModel.changeRespiratoryFrequency(it.toIntOrNull()) },
        onTemperatureChanged = { viewModel.changeTemperature(it.toFloatOrNull()) },
        onCrtChanged = { viewModel.changeCrt(it.toFloatOrNull()) },
        onHoursInFastingChanged = { viewModel.changeHoursInFasting(it.toIntOrNull()) },
        onPatientStateChanged = { viewModel.changePatientState(it) },
        onAsaClassificationChanged = { viewModel.changeAsaClassification(it) },
        onPainScaleChanged = { viewModel.changePainScale(it) },
        onHydrationLevelChanged = { viewModel.changeHydrationLevel(it) },
        onOtherExamsDescriptionChanged = { viewModel.changePreEvalExams(it) },
        onOngoingMedicationDescriptionChanged = { viewModel.changePreEvalDrugs(it) },
    )
}
