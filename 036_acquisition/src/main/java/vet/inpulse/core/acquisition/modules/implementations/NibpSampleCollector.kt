/*
 * Buffers the device's NIBP pressure samples for each measurement, runs the blood pressure
 * calculator when a measurement finishes, and streams every sample after an online filter. Each
 * status change triggers one step: INFLATING clears the buffer, PEAK resets the filter,
 * CONTROLLING records where deflation starts, and FINISHING swaps the double buffer and hands the
 * filled list to the calculator. The calculator runs in a launched coroutine, so a Calculating
 * marker is emitted first and the result later, or Failed at once when the deflation index is
 * unusable. currentStatus and startDeflationIndex carry over between emit calls, so samples must
 * arrive in order.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import vet.inpulse.core.acquisition.DoubleBufferList
import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.miroza.core.device.data.NibpData
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.sigproc.filters.CombinedFilter

// Buffers NIBP samples per procedure, runs the calculator when deflation finishes
// and emits the online-filtered oscillometry stream
internal class NibpSampleCollector(
    private val owner: NibpAcquisitionControllerModuleImpl,
    private val nibpBufferBuffer: DoubleBufferList<Float>,
    private val scope: CoroutineScope,
) : FlowCollector<NibpData> {
    /**
     * Starting at NONE makes the first sample with any other status go through the transition
     * handling.
     */
    private var currentStatus = NibpStatus.NONE
    /**
     * -1 means no CONTROLLING transition since the last INFLATING or FINISHING.
     */
    private var startDeflationIndex = -1

    override suspend fun emit(value: NibpData) {
        val sample = value

        // Apply a pending utility-frequency change before processing this sample.
        if (owner.utilityFrequencyConfigRequired.compareAndSet(true, false)) {
            owner.reconfigureFilter()
        }

        // Transition steps run once per status change; further samples with the same status are
        // only buffered and filtered.
        if (sample.status != currentStatus) {
            when (sample.status) {
                NibpStatus.INFLATING -> {
                    startDeflationIndex = -1
                    nibpBufferBuffer.get().clear()
                }
                NibpStatus.PEAK -> {
                    owner.onlineNibpFilters[0].reset()
                }
                NibpStatus.CONTROLLING -> {
                    // The buffer's current size is where the next sample will land; e.g. 300
                    // samples buffered so far gives a deflation start of 300.
                    startDeflationIndex = nibpBufferBuffer.get().size
                }
                NibpStatus.FINISHING -> {
                    val finishedAt = owner.clock.now().toEpochMilliseconds()
                    val calculatorInput = nibpBufferBuffer.get()
                    // calculatorInput keeps the list taken before the swap, so the launched
                    // calculation works on that list.
                    nibpBufferBuffer.swap()

                    val calcStartIndex = startDeflationIndex
                    startDeflationIndex = -1
                    // The calculator runs only when the index points into the list; e.g. with 500
                    // samples, index 300 runs it, while 500 fails.
                    if (calcStartIndex != -1 && calcStartIndex >= 0 && calcStartIndex < calculatorInput.size) {
                        owner.nibpResultStream.emit(NibpCalculatorOutput.Calculating(finishedAt))
                        // Launching keeps sample collection from waiting on the calculation.
                        scope.launch(owner.calculatorDispatcher) {
                            // Stamp the cuff size and request in use onto a successful result.
                            val output = owner.nibpCalculator.calculateResult(
                                rawBloodPressure = calculatorInput,
                                startDeflationIndex = calcStartIndex,
                                timestamp = finishedAt,
                            ).let { result ->
                                if (result is NibpCalculatorOutput.Success) {
                                    result.copy(
                                        cuffSize = owner.cuffSize.value,
                                        request = owner.lastNibpRequest.value,
                                    )
                                } else {
                                    result
                                }
                            }
                            owner.nibpResultStream.emit(output)
                        }
                    } else {
                        val reason = if (calcStartIndex == -1) {
                            "Did not pass through CONTROLLING state."
                        } else {
                            "startDeflationIndex ($calcStartIndex) was smaller than list.size (${calculatorInput.size})."
                        }
                        owner.nibpResultStream.emit(
                            NibpCalculatorOutput.Failed(
                                measurementTime = finishedAt,
                                error = IllegalStateException(reason),
                            ),
                        )
                    }
                }
                else -> {}
            }
            currentStatus = sample.status
        }
        // Only samples whose status value is below FINISHING are buffered for the calculator.
        if (currentStatus.statusValue < NibpStatus.FINISHING.statusValue) {
            nibpBufferBuffer.get().add(sample.bloodPressure)
        }
        // Every sample is filtered and emitted whatever its status, so the oscillometry stream
        // keeps flowing in all phases.
        val filtered = owner.onlineNibpFilters[0].filterData(sample.bloodPressure)
        owner.nibpOnlineOscilometryStream.emit(
            NibpOnlineOscilometrySample(
                oscillometry = filtered,
                bloodPressure = sample.bloodPressure,
                status = sample.status,
            ),
        )
    }
}
