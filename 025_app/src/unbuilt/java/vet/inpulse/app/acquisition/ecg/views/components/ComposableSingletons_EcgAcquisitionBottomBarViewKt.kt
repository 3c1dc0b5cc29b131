/*
 * Holds one composable lambda that renders the ECG bottom bar with fixed inputs: enabled, full
 * available height, a lead-off value built from an empty array, bipolar-with-one-precordial data,
 * an empty set, gain 10 and speed 10.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons_EcgAcquisitionBottomBarViewKt {
    /**
     * Each callback that ignores its argument is wrapped in remember, so the same instance
     * survives recomposition and the bar is not handed a new lambda each time.
     */
    @JvmField
    // ktlint-disable-next-line backing-property-naming
    val lambda: @Composable () -> Unit = {
        EcgAcquisitionBottomBarView(
            modifier = Modifier.fillMaxHeight(),
            enabled = true,
            leadOff = EcgLeadOff(emptyArray()),
            ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
            emptySet(),
            remember { { _ -> } },
            EcgGain.GAIN_10,
            EcgSpeed.SPEED_10,
            remember { { _ -> } },
            remember { { _ -> } },
        )
    }
}
