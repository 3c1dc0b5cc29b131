/*
 * Feeds live filtered ECG samples into the chart buffers. The module's filtered stream is gated by
 * the play state, down-sampled by the view model's factor, then handed to a combiner chosen by the
 * module's ECG data type. collect suspends for as long as the chosen collection runs.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.utils.coroutines.downSampling
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.miroza.core.device.data.EcgDataType

/** Collects the filtered ECG stream while playing, down-samples it, and routes it to combiners per [EcgDataType]. */
internal class EcgStreamCollector(
    private val module: EcgAcquisitionControllerModule,
    private val viewModel: EcgAcquisitionDeviceViewModel,
    private val chartBuffers: List<CircularFloatArray>,
) {

    suspend fun collect() {
        // The play check wraps the stream before down-sampling, so samples dropped while paused
        // never reach the down-sampler.
        val filteredEcgFlow =
            PlayingFilterFlow(module.filteredDataStream, viewModel)
                .downSampling(viewModel.ecgDownsamplingFactor)

        // The three bipolar types share the Cabrera preference and differ only in their combiner.
        // XYZ skips combining and writes through XyzChartCollector.
        when (module.ecgDataType) {
            EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> {
                filteredEcgFlow.combineAndCollect(
                    viewModel.preferences.useCabreraSystem,
                    sixPrecordialsCombiner(chartBuffers),
                )
            }

            EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> {
                filteredEcgFlow.combineAndCollect(
                    viewModel.preferences.useCabreraSystem,
                    onePrecordialCombiner(chartBuffers),
                )
            }

            EcgDataType.BIPOLARS_WITH_PAD -> {
                filteredEcgFlow.combineAndCollect(
                    viewModel.preferences.useCabreraSystem,
                    padCombiner(chartBuffers),
                )
            }

            EcgDataType.XYZ -> {
                filteredEcgFlow.collect(XyzChartCollector(chartBuffers))
            }
        }
    }
}
