/*
 * Collects the module's PPG sample stream in batches sized for a five-second window, handing each
 * sample to a batching collector that shares one buffer. When the stream throws or is cancelled, a
 * non-empty leftover batch is flushed and the error is rethrown. When the stream ends normally, a
 * different flush handles the leftover batch.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

internal class MonitorAcquisitionDeviceViewModelConfigurePpg6(
    private val ppgModule: PpgAcquisitionControllerModule,
    private val model: MonitorAcquisitionDeviceViewModel
) {
    suspend operator fun invoke() {
        val refreshTime = 5.seconds

        // Samples per window are milliseconds times rate over 1000; at 100 Hz this is 5000 × 100 /
        // 1000 = 500.
        val numSamples =
            ((refreshTime.inWholeMilliseconds * ppgModule.samplingRate.value.toFloat()) / 1000).toInt()

        // Rates below 0.2 Hz truncate to zero and throw here, for example 5000 × 0.1 / 1000 = 0.5,
        // which becomes 0.
        require(numSamples > 0) { "size must be positive. Current given is $numSamples" }
        // One slot of spare capacity beyond a full batch.
        val buffer = ArrayList<PpgAcquisitionData>(numSamples + 1)

        try {
            val collector = MonitorAcquisitionDeviceViewModelConfigurePpg6CollectBatched1(
                buffer = buffer,
                numSamples = numSamples,
                model = model
            )
            ppgModule.ppgSampleStream.collect {
                collector(it)
            }
        } catch (e: Throwable) {
            // Flush the partial batch before rethrowing
            if (buffer.isNotEmpty()) {
                // NonCancellable lets the flush suspend and finish even when the failure is a
                // cancellation.
                withContext(NonCancellable) {
                    MonitorAcquisitionDeviceViewModelConfigurePpg6CollectBatched3(
                        buffer = buffer,
                        model = model
                    )()
                }
            }
            throw e
        }

        // Reached only when the stream completes without throwing.
        if (buffer.isNotEmpty()) {
            withContext(NonCancellable) {
                MonitorAcquisitionDeviceViewModelConfigurePpg6CollectBatched2(
                    buffer = buffer,
                    model = model
                )()
            }
        }
    }
}
