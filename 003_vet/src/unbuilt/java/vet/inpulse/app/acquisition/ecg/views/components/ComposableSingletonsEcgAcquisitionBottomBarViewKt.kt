package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

@Suppress("ktlint", "ktlint:standard:filename")
internal object ComposableSingletonsEcgAcquisitionBottomBarViewKt {
    /**
     * Holding the lambda in an object lets the same instance be reused instead of being recreated
     * on each composition.
     */
    @Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
    val `lambda$-253296626` =
        @Composable {
            // This is a fixed preview instance. All callbacks are no-ops and no leads are
            // visible, so it only renders the bar with gain 10, speed 10, bipolar leads with one
            // precordial, and default lead-off state.
            EcgAcquisitionBottomBarView(
                modifier = Modifier.fillMaxHeight(),
                isIconsVisible = true,
                ecgLeadOff = EcgLeadOff(),
                ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
                visibleLeads = emptySet(),
                onSelectedLeadsChanged = {},
                ecgGain = EcgGain.GAIN_10,
                ecgSpeed = EcgSpeed.SPEED_10,
                onEcgGainSelected = {},
                onEcgSpeedSelected = {},
            )
        }
}
