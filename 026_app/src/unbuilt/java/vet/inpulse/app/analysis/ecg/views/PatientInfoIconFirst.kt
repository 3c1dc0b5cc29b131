/*
 * Keeps one exam info view state, and calling the instance as a composable gives that state and
 * the caller's colour to patientInfoViewIcon.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

class PatientInfoIconFirst(private val examInfosViewState: EcgRecordInfosViewState) {

    @Composable
    operator fun invoke(color: Color) {
        patientInfoViewIcon(examInfosViewState = examInfosViewState, color = color)
    }

}
