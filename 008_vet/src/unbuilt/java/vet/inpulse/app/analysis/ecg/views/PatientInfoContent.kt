/*
 * Renders the clickable patient summary by wrapping PatientInfoView in an object that implements a
 * composable function type, so it can fill any @Composable () -> Unit slot. Breed and species
 * names come from the record view state's patientInfos. The species is also passed through
 * toKnownSpecies. When breed or species is absent, the safe calls hand null to PatientInfoView.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.PatientInfoView

class PatientInfoContent(
    private val onOpenRecordInfoRequest: () -> Unit,
    private val examInfosViewState: EcgRecordInfosViewState,
    private val text: String,
    private val defaultColor: Color
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Modifier order matters here: clip comes before clickable, so the click indication stays
        // inside the medium shape. Padding comes after clickable, so the padded area still
        // responds to taps.
        PatientInfoView(
            modifier = Modifier
                .fillMaxHeight()
                .clip(MaterialTheme.shapes.medium)
                .clickable(onClick = onOpenRecordInfoRequest)
                .padding(4.dp),
            icon = PatientInfoIcon(examInfosViewState = examInfosViewState),
            text = text,
            breed = examInfosViewState.patientInfos.breed?.name,
            species = examInfosViewState.patientInfos.species?.name,
            knownSpecies = examInfosViewState.patientInfos.species?.toKnownSpecies(),
            defaultColor = defaultColor
        )
    }
}
