/*
 * Holds the record view state as a @Composable (Color) -> Unit object and forwards the given color
 * to patientInfoIcon, just as PatientInfoIcon does.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

class PatientInfoTopIcon(
    private val examInfosViewState: EcgRecordInfosViewState,
) : @Composable (Color) -> Unit {
    @Composable override fun invoke(defaultColor: Color) =
        patientInfoIcon(examInfosViewState, color = defaultColor)
}
