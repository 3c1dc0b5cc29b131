/*
 * Appends each online oscillometry sample to the view model's dynamic waveform buffer. It grows
 * maxSize by 10% once the cursor passes 90% of it.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample

private class NibpOscilometryCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
) : FlowCollector<NibpOnlineOscilometrySample> {
    override suspend fun emit(value: NibpOnlineOscilometrySample) {
        // Any chart data that is not Dynamic throws ClassCastException here.
        val dynamicData = (viewModel.onlineNibpChartData.value as WaveformData.Dynamic).data

        dynamicData.addData(value.oscillometry)

        // Example: a maxSize of 1000 gives a threshold of 900, so a cursor of 901 raises maxSize
        // to 1100.
        val availableBufferSize = (dynamicData.maxSize * 0.9).toInt()
        if (dynamicData.cursor > availableBufferSize) {
            val currentMaxSize = dynamicData.maxSize
            val newMaxSize = (currentMaxSize * 1.1).toInt()
            viewModel.logger.v { "buffer is almost full, increasing maxSize to $newMaxSize" }
            dynamicData.maxSize = newMaxSize
        }
    }
}
