/*
 * Holds one ECG channel's lead-off cell colors: a chosen active background plus fixed inactive
 * colors.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.ui.graphics.Color
import vet.inpulse.miroza.core.device.data.EcgChannel

data class EcgLeadOffCellConfig(
    val channel: EcgChannel,
    val backgroundActiveColor: Color,
    val labelActiveColor: Color = Color.Black,
) {
    /**
     * Declared in the body, so these are left out of equals, hashCode, copy and toString.
     */
    val labelInactiveColor: Color = Color.Black
    val backgroundInactiveColor: Color = Color.LightGray
}
