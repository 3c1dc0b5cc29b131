/*
 * Shows AnestheticRecordPreView filled with fixed sample values and empty callbacks, so the form
 * renders without any state behind it.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState

/**
 * The operator invoke lets this object be called like a function, and being private it can only be
 * reached from this file.
 */
private object AnestheticRecordPreviewLambda {
    @Composable
    operator fun invoke() {
        // Padding comes before fillMaxWidth, so the view takes the full width minus 16dp on each
        // side, for example 328dp inside a 360dp parent. Each callback is empty, so input never
        // changes these values, and the enum labels show constant names such as AGITATED.
        AnestheticRecordPreView(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            bodyStatus = PatientState.AGITATED,
            asa = ASA.I,
            pain = Pain.NO_PAIN,
            hydration = Hydration.NORMAL,
            physicalExamDescription = "Other exams description",
            mainMedicationsDescription = "Ongoing medication description",
            aetToString = PatientState::name,
            asaToString = ASA::name,
            painToString = Pain::name,
            hydrationToString = Hydration::name,
            onFastingSwitched = { },
            onMainMedicationsSwitched = { },
            onPastSurgerySwitched = { },
            onPhysicalExamSwitched = { },
            onRespiratoryDiseaseSwitched = { },
            onBodyStatusChange = {},
            onAsaChange = {},
            onPainChange = {},
            onHydrationChange = {},
            onPhysicalExamDescriptionChange = { },
            onMainMedicationsDescriptionChange = { },
            heartRate = 80,
            respiratoryRate = 20,
            bloodPressure = 23f,
            rectalTemperature = 2f,
            fastingInHours = 12,
        )
    }
}
