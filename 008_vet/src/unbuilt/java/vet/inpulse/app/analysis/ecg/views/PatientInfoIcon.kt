/*
 * Adapts patientInfoIcon to a @Composable (Color) -> Unit object that holds the record view state,
 * so a caller only supplies the tint color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

class PatientInfoIcon(
    private val examInfosViewState: EcgRecordInfosViewState,
) : @Composable (Color) -> Unit {
    @Composable override fun invoke(defaultColor: Color) =
        patientInfoIcon(examInfosViewState, color = defaultColor)
}
