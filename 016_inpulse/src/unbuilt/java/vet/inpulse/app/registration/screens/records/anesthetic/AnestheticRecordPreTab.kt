/*
 * Builds the pre-anesthetic evaluation tab of an anesthetic record by joining a view model, the
 * string repository and the app preferences to one stateless view. Each value is collected from a
 * view model state flow and passed down. Each edit comes back as text and is parsed before the
 * matching view model change call. Temperature is kept in Celsius and converted to Fahrenheit only
 * for display and input when the preferred unit resolves that way.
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
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.resolveUseFahrenheit
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.utils.celsiusToFahrenheit

@Composable
fun Screen.AnestheticRecordPreTab(recordId: Uuid) {
    // The lambda runs only when the screen has no remembered model yet, so the same instance
    // survives recompositions of this tab.
    val viewModel = rememberScreenModel { AnestheticRecordProfileViewModel(recordId) }
    val stringsRepository = koinInject<StringsRepository>()
    val preferences = koinInject<AppPreferences>()

    // Collecting the preference as state makes a unit switch recompose the tab, which redoes the
    // display conversion and swaps the suffix together.
    val preferredTemperatureUnit by preferences.selectedTemperatureUnit.collectAsState()
    val useFahrenheit = resolveUseFahrenheit(preferredTemperatureUnit)
    // Chosen from the same flag as the conversion, so the shown number and its unit always agree.
    val temperatureUnitSuffix = if (useFahrenheit) "°F" else "°C"

    val cardiacFrequency by viewModel.cardiacFrequency.collectAsState()
    val respiratoryFrequency by viewModel.respiratoryFrequency.collectAsState()
    val temperature by viewModel.temperature.collectAsState()
    val crt by viewModel.crt.collectAsState()
    val hoursInFasting by viewModel.hoursInFasting.collectAsState()
    val patientState by viewModel.patientState.collectAsState()
    val asaClassification by viewModel.asaClassification.collectAsState()
    val painScale by viewModel.painScale.collectAsState()
    val hydrationLevel by viewModel.hydrationLevel.collectAsState()
    // The view's other-exams and ongoing-medication fields are backed by the pre-evaluation exams
    // and drugs values.
    val otherExamsDescription by viewModel.preEvalExams.collectAsState()
    val ongoingMedicationDescription by viewModel.preEvalDrugs.collectAsState()

    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 8.dp)

    // Displayed temperature: 37.5 stored becomes 99.5 in Fahrenheit, and null stays null. Numeric
    // edits that don't parse, such as "12.5" for an integer field, reach the view model as null.
    AnestheticRecordPreView(
        modifier = modifier,
        cardiacFrequency = cardiacFrequency,
        respiratoryFrequency = respiratoryFrequency,
        temperature = if (useFahrenheit) temperature?.celsiusToFahrenheit() else temperature,
        temperatureUnitSuffix = temperatureUnitSuffix,
        crt = crt,
        hoursInFasting = hoursInFasting,
        patientState = patientState,
        asaClassification = asaClassification,
        painScale = painScale,
        hydrationLevel = hydrationLevel,
        otherExamsDescription = otherExamsDescription,
        ongoingMedicationDescription = ongoingMedicationDescription,
        getPatientState = { stringsRepository.getPatientState(it) },
        getClassificationASA = { stringsRepository.getClassificationASA(it) },
        getPain = { stringsRepository.getPain(it) },
        getHydration = { stringsRepository.getHydration(it) },
        onCardiacFrequencyChanged = { input -> viewModel.changeCardiacFrequency(input.toIntOrNull()) },
        onRespiratoryFrequencyChanged = { input -> viewModel.changeRespiratoryFrequency(input.toIntOrNull()) },
        onTemperatureChanged = { input ->
            // The view model stores the temperature in Celsius
            val enteredTemperature = if (useFahrenheit) {
                // Inverse of the display conversion: 99.5 gives (99.5 − 32) × 5 / 9 = 37.5; text
                // that isn't a number gives null.
                input.toFloatOrNull()?.let { (it - 32f) * 5f / 9f }
            } else {
                // Celsius input is stored without conversion.
                input.toFloatOrNull()
            }
            viewModel.changeTemperature(enteredTemperature)
        },
        onCrtChanged = { input -> viewModel.changeCrt(input.toFloatOrNull()) },
        onHoursInFastingChanged = { input -> viewModel.changeHoursInFasting(input.toIntOrNull()) },
        onPatientStateChanged = viewModel::changePatientState,
        onAsaClassificationChanged = viewModel::changeAsaClassification,
        onPainScaleChanged = viewModel::changePainScale,
        onHydrationLevelChanged = viewModel::changeHydrationLevel,
        onOtherExamsDescriptionChanged = viewModel::changePreEvalExams,
        onOngoingMedicationDescriptionChanged = viewModel::changePreEvalDrugs
    )
}
