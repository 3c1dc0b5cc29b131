/*
 * Holds a record-info view state as a composable value that takes a tint color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

class PatientInfoIconFirst(private val examInfosViewState: EcgRecordInfosViewState) : @Composable (tintColor: Color) -> Unit {

    @Composable
    override fun invoke(tintColor: Color) {
        // Drawing is handed to patientInfoIcon with the held state.
        patientInfoIcon(examInfosViewState, tintColor)
    }

}
