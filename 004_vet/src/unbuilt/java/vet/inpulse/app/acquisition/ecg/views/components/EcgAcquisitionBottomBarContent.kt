/*
 * Fills the ECG acquisition bottom bar with EcgAcquisitionBottomBarView using fixed values: an
 * empty lead-off array, no visible leads, GAIN_10, SPEED_10 and BIPOLARS_WITH_1_PRECORDIAL.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

@Composable
fun EcgAcquisitionBottomBarContent() {
    // Every callback is an empty lambda and no state is held, so choosing leads, gain or speed
    // leaves the bar unchanged on each recomposition.
    EcgAcquisitionBottomBarView(
        modifier = Modifier.fillMaxHeight(),
        ecgLeadOff = EcgLeadOff(emptyArray()),
        isIconsVisible = true,
        visibleLeads = emptySet(),
        onSelectedLeadsChanged = {},
        ecgGain = EcgGain.GAIN_10,
        ecgSpeed = EcgSpeed.SPEED_10,
        onEcgGainSelected = {},
        onEcgSpeedSelected = {},
        ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
    )
}
