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

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsAnestheticRecordPreViewKt {

    // Preview content rendering the anesthetic record with fixed sample values and no-op callbacks
    val `lambda-615314405`: @Composable () -> Unit = {
        AnestheticRecordPreView(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            fc = 80, // heart rate
            fr = 20, // respiratory rate
            sato2 = 23f, //arterial oxygen saturation value
            etco2 = 2f, //end-tidal carbon dioxide
            animalWeight = 12, // weight of the animal
            patientState = PatientState.AGITATED, // patient's state
            asa = ASA.I, // asa classification
            pain = Pain.NO_PAIN, // pain classification
            hydration = Hydration.NORMAL, // hydration classification
            otherExamsDescription = "Other exams description", // other exams description
            ongoingMedicationDescription = "Ongoing medication description", // ongoing medication description
            patientStateLabel = { it.name }, // patient state label
            asaLabel = { it.name }, // asa label
            painLabel = { it.name }, // pain label
            hydrationLabel = { it.name }, // hydration label
            onFCChanged = { _ -> }, // handle the heart rate changes
            onFRChanged = { _ -> }, // handle the respiratory rate changes
            onSaTO2Changed = { _ -> }, // handle the sato2 changes
            onETCO2Changed = { _ -> }, // handle the etco2 changes
            onWeightChanged = { _ -> }, // handle the animal weight changes
            onPatientStateChanged = { _ -> }, // handle the registered patient state changes
            onASAChanged = { _ -> }, // handle the registered ASA changes
            onPainChanged = { _ -> }, // handle the registered patient pain changes
            onHydrationChanged = { _ -> }, // handle the registered patient hydration changes
            onOtherExamsChanged = { _ -> }, // handle the other examinations description for the record
            onOngoingMedicationChanged = { _ -> }, // handle the ongoing medication description for the record
        )
    }
}
