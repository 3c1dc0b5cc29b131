/*
 * Works like PatientInfoIconFirst: a composable value that holds a record-info view state and is
 * invoked with a tint color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

class PatientInfoIconSecond(private val examInfosViewState: EcgRecordInfosViewState) : @Composable (tintColor: Color) -> Unit {

    @Composable
    override fun invoke(tintColor: Color) {
        // Passes the held state and the caller's tint straight to patientInfoIcon.
        patientInfoIcon(examInfosViewState, tintColor)
    }

}
