package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

// Blank patient fields are shown as "-"; the gender is shown as given.
@Composable
@Suppress("ktlint")
private fun patientInfoView(
    patientInfos: State<EcgRecordInfosViewState.PatientInfosViewState>,
    iconsSize: Float,
    modifier: Modifier
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
) {
    // The section title passes a null label, so only the heading text is drawn, in titleMedium.
    infoText(
        text = stringResource(Res.string.patient_information),
        label = null,
        style = MaterialTheme.typography.titleMedium,
    )
    // The species icon sits beside the name, species and breed column; the remaining fields follow
    // below it, each with its own icon.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keyed on species alone, so the icon animates only when the species changes; name or
        // breed edits don't restart the transition. The lambda's species, not patientInfos.value,
        // is the state being shown mid-animation.
        AnimatedContent(
            targetState = patientInfos.value.species,
        ) { species -> speciesContent(iconsSize, patientInfos, this, species) }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            infoText(
                text = patientInfos.value.name.ifBlank { "-" },
                label = stringResource(Res.string.name_text)
            )
            // Species and breed are nullable objects, so null maps to "-" here; a non-null one
            // with a blank name still shows blank.
            infoText(
                text = patientInfos.value.species?.name ?: "-",
                label = stringResource(Res.string.species_text)
            )
            infoText(
                text = patientInfos.value.breed?.name ?: "-",
                label = stringResource(Res.string.breed_text)
            )
        }
    }
    // Unlike the other fields, gender has no "-" fallback, so a blank gender renders as an empty
    // value next to its label.
    infoText(
        text = patientInfos.value.gender,
        label = stringResource(Res.string.gender_text),
        icon = { genderIcon(iconsSize) }
    )
    infoText(
        text = patientInfos.value.age.ifBlank { "-" },
        label = stringResource(Res.string.age_text),
        icon = { ageIcon(iconsSize) }
    )
    infoText(
        text = patientInfos.value.weight.ifBlank { "-" },
        label = stringResource(Res.string.weight_text),
        icon = { weightIcon(iconsSize) }
    )
    infoText(
        text = patientInfos.value.ownerName.ifBlank { "-" },
        label = stringResource(Res.string.owner_text),
        icon = { ownerIcon(iconsSize) }
    )
}
