package vet.inpulse.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Per-signal colours for acquisition charts; each on* colour pairs with its fill, and both capno
 * fills share onCapno.
 */
data class AcquisitionColors(
    val ecg: Color, val ppg: Color, val hrv: Color,
    val temperature: Color, val nibp: Color,
    val nibpEnvelope: Color, val nibpOsc: Color,
    val capnoMin: Color, val capnoMax: Color,
    val grid: Color, val gridDiv: Color,
    // "on" variants for text/icons placed on fills of the corresponding colour.
    val onEcg: Color, val onPpg: Color, val onHrv: Color,
    val onTemperature: Color, val onNibp: Color, val onCapno: Color,
)
