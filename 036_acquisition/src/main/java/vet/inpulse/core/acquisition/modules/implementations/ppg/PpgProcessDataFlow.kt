/*
 * Turns a stream of two-channel PPG samples into processed samples, emitting one result per input
 * sample. Each channel passes through its own online filter, is sign-inverted, and then goes
 * through a baseline filter. The calibration controller assigns each sample a status, and the SpO2
 * calculator only receives samples while the status is NORMAL. Filters are rebuilt whenever the
 * module raises its utility-frequency flag.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.configureOnlinePpgFilter
import vet.inpulse.core.acquisition.configureOnlineBaselinePpgFilter
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData
import vet.inpulse.core.signalprocessing.Spo2Calculator
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.sigproc.filters.BaselineFilter
import vet.inpulse.sigproc.filters.CombinedFilter

/**
 * Suspends until the input flow completes. Filters, SpO2 state and the previous status are local
 * to this call, so each new collection starts from scratch.
 */
internal suspend fun FlowCollector<PpgAcquisitionControllerModuleImpl.ProcessedPpgData>.processPpgFlow(
    fs: Float, flow: Flow<PpgData>, module: PpgAcquisitionControllerModuleImpl
) {
    val numChannels = 2 // red and infrared channels
    val spo2Calculator = Spo2Calculator(fs.toInt())

    // Initialize filters
    val onlinePpgFilters = ArrayList<CombinedFilter>(numChannels)
    val onlineBaselinePpgFilters = ArrayList<BaselineFilter>(numChannels)

    // Function to reconfigure filters
    fun reconfigureFilters() {
        onlinePpgFilters.clear()
        onlineBaselinePpgFilters.clear()
        // Index 0 is red and index 1 is infrared. Both lists are cleared and refilled together so
        // the indices stay aligned, and all previous filter history is dropped.
        for (i in 0..<numChannels) {
            onlinePpgFilters.add(configureOnlinePpgFilter(fs.toInt(), module.utilityFrequency))
            onlineBaselinePpgFilters.add(configureOnlineBaselinePpgFilter(fs.toInt()))
        }
    }

    // Initialize filters
    reconfigureFilters()

    // Local variable to track the previous state
    var previousStatus: PpgStatus? = null

    flow.collect { mirozaData ->
        if (module.utilityFrequencyConfigRequired.compareAndSet(true, false)) {
            reconfigureFilters()
        }

        val status = module.ppgCalibrationController.addSample(mirozaData)

        // Check if the status has changed to PERFORMING_CALIBRATION
        if (status != previousStatus && status == PpgStatus.PERFORMING_CALIBRATION) {
            spo2Calculator.reset()
        }

        // Update previous state with the current status for the next iteration
        previousStatus = status

        // Invert the filtered signals
        val filteredRedWithBaseline = -onlinePpgFilters[0].filterData(mirozaData.red)
        val filteredInfraredWithBaseline = -onlinePpgFilters[1].filterData(mirozaData.infrared)

        // Apply the baseline filter
        val filteredRed = onlineBaselinePpgFilters[0].filterData(filteredRedWithBaseline)
        val filteredInfrared = onlineBaselinePpgFilters[1].filterData(filteredInfraredWithBaseline)

        var spo2Values: Spo2Calculator.DetectionSpo2values? = null
        // Filtering runs for every status, so filter state stays continuous. Outside NORMAL,
        // spo2Values stays null.
        if (status == PpgStatus.NORMAL) {
            // The calculator is given both channels before baseline removal, plus the
            // baseline-filtered infrared signal.
            spo2Values = spo2Calculator.addSampleToDetectPeak(
                filteredRedWithBaseline, filteredInfraredWithBaseline, filteredInfrared
            )
        }

        val processedData = PpgAcquisitionControllerModuleImpl.ProcessedPpgData(
            sampleId = mirozaData.sampleId,
            filteredData = PpgAcquisitionData(
                red = filteredRed,
                ir = filteredInfrared,
                redRaw = mirozaData.redRaw,
                redLightRaw = mirozaData.redLightRaw,
                irRaw = mirozaData.infraredRaw,
                irLightRaw = mirozaData.infraredLightRaw
            ),
            status = status,
            timestamp = mirozaData.timestamp,
            spo2Values = spo2Values
        )

        // Emit the processed data
        emit(processedData)
    }
}
