/*
 * Feeds live oscillometry samples to the view model's chart: buffered, kept only while
 * CONTROLLING, held back during a two-second warm-up, downsampled by chartUpdateInterval, then
 * collected.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.buffer

import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.utils.coroutines.downSampling

internal class ConfigureAcquisitionFlowCollector(
    private val module: NibpAcquisitionControllerModule,
    private val counter: AtomicInt,
    private val viewModel: NibpAcquisitionViewModelImpl,
) {
    suspend fun run() {
        val sampleFrequency = module.sampleFrequency

        val chartUpdateInterval = 10

        // Only CONTROLLING samples reach the shared counter, so the warm-up counts only those. The
        // buffer holds sampleFrequency*10 samples and drops the oldest when collection lags.
        DiscardingFilteredFlow(
            upstream = ControllingFilteredFlow(
                module.nibpOnlineOscilometryStream
                    .buffer(sampleFrequency * 10, BufferOverflow.DROP_OLDEST)
            ),
            counter = counter,
            sampleFrequency = sampleFrequency
        )
            .downSampling(chartUpdateInterval)
            .collect(ProcedureSampleCollector(viewModel = viewModel))
    }
}
