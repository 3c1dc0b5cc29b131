/*
 * Writes the latest ECG lead-off flag, rate, gain and speed into the view model's ecgBoxState in a
 * single update, so readers see all four changes together.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

internal class EcgBoxUpdate(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) {
    suspend fun updateBox(leadOff: EcgLeadOff, bpm: Int, gain: EcgGain, speed: EcgSpeed) {
        viewModel.ecgBoxState.update {
            // copy keeps every other field of the current box state unchanged; only the three
            // display texts and the lead-off flag are replaced.
            it.copy(
                bpmText = bpm.formatAsStringOrDashIfNullOrZero(),
                leadOff = leadOff,
                gainText = gain.fullDisplayText,
                speedText = speed.fullDisplayText,
            )
        }
    }
}
