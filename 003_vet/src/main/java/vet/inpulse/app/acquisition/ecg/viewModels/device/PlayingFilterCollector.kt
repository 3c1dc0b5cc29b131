/*
 * Passes ECG samples to downstream only while the view model's isPlaying is true, checked on each
 * sample. Samples that arrive while paused are dropped, not held back.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.models.EcgLeadData

internal class PlayingFilterCollector(
    private val downstream: FlowCollector<EcgLeadData>,
    private val viewModel: EcgAcquisitionDeviceViewModel,
) : FlowCollector<EcgLeadData> {

    override suspend fun emit(value: EcgLeadData) {
        if (viewModel.isPlaying.value) {
            downstream.emit(value)
        }
    }
}
