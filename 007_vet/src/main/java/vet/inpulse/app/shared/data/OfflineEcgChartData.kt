/*
 * Pairs a lead name with a static waveform for that lead.
 */
package vet.inpulse.app.shared.data

import vet.inpulse.app.shared.krafiks.WaveformData

data class OfflineEcgChartData(
    val leadName: String,
    val data: WaveformData.Static
)
