/*
 * Throttles the shared processed PPG stream through flowControl and collects it into
 * ProcessedPpgCollector, which publishes samples and beeps; useSamplingRateEstimator picks the
 * rate source on each call.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import vet.inpulse.core.acquisition.utils.coroutines.flowControl

/**
 * Rate-limits the processed PPG data, either by the estimated sampling rate or by the fixed
 * initial one, and collects it into [ProcessedPpgCollector].
 */
internal class PpgFlowControlLambda(
    private val processedDataFlow: SharedFlow<PpgAcquisitionControllerModuleImpl.ProcessedPpgData>,
    private val initialSamplingRate: Float,
    private val useSamplingRateEstimator: Boolean,
    private val impl: PpgAcquisitionControllerModuleImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Half the initial rate, truncated toward zero: 25f gives 12, and any rate below 2f gives
        // 0.
        val bufferSize: Int = (initialSamplingRate / 2f).toInt()
        val actual: Flow<PpgAcquisitionControllerModuleImpl.ProcessedPpgData> =
            if (useSamplingRateEstimator) {
                // Passes the controller's samplingRate instead of the fixed rate, but the buffer
                // size still comes from the initial rate.
                processedDataFlow.flowControl(
                    impl.samplingRate,
                    bufferSize,
                )
            } else {
                processedDataFlow.flowControl(
                    initialSamplingRate,
                    bufferSize,
                )
            }
        actual.collect(ProcessedPpgCollector(impl))
    }
}
