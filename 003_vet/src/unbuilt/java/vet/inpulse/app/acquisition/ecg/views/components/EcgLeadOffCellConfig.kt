/*
 * Describes how one channel's lead-off cell is colored: only the active background is required,
 * while inactive cells default to a light gray background with black labels.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.ui.graphics.Color
import vet.inpulse.miroza.core.device.data.EcgChannel

data class EcgLeadOffCellConfig(
    val channel: EcgChannel,
    val backgroundActiveColor: Color,
    val labelActiveColor: Color = Color.Black,
    val labelInactiveColor: Color = Color.Black,
    val backgroundInactiveColor: Color = Color.LightGray,
    val invisibleWhenInactive: Boolean = false,
)
