package vet.inpulse.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Acquisition-specific signal palette: signal, grid and content colors.
 */
data class AcquisitionColors(
    val ecg: Color,
    val ppg: Color,
    val hrv: Color,
    val temperature: Color,
    val nibp: Color,
    val nibpEnvelope: Color,
    val nibpOsc: Color,
    val capnoMin: Color,
    val capnoMax: Color,
    val grid: Color,
    val gridDiv: Color,
    val onEcg: Color,
    val onPpg: Color,
    val onHrv: Color,
    val onTemperature: Color,
    val onNibp: Color,
    val onCapno: Color,
)
