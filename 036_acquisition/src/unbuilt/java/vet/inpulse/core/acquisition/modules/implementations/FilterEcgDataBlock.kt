/*
 * Filters raw ECG samples channel by channel and emits them as ProcessedEcgData for later stages
 * such as peak detection. Output objects are obtained from a CircularBuffer sized for ten seconds
 * of samples. One filter per channel is built before collection starts and rebuilt whenever the
 * controller flags a utility frequency change.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.configureOnlineEcgFilter
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.util.CircularBuffer
import vet.inpulse.shared.models.EcgLeadData
import vet.inpulse.sigproc.filters.CombinedFilter

private suspend fun FlowCollector<EcgAcquisitionControllerModuleImpl.ProcessedEcgData>.filterEcgDataBlock(
    fs: Float,
    numChannels: Int,
    flow: Flow<EcgData>,
    controller: EcgAcquisitionControllerModuleImpl,
) {
    // 10 seconds of samples
    val bufferSize = (fs * 10).toInt()
    // For example, fs 250 gives a capacity of 2500, and newObject fills a slot with zeroed
    // channels, no peak and all leads on.
    val circularBuffer =
        object : CircularBuffer<EcgAcquisitionControllerModuleImpl.ProcessedEcgData>(bufferSize) {
            override fun newObject(): EcgAcquisitionControllerModuleImpl.ProcessedEcgData {
                return EcgAcquisitionControllerModuleImpl.ProcessedEcgData(
                    0,
                    EcgLeadData(FloatArray(numChannels)),
                    0L,
                    false,
                    EcgLeadOff.ALL_ON,
                )
            }
        }

    val onlineEcgFilters = ArrayList<CombinedFilter>(numChannels)
    reconfigureFilters(onlineEcgFilters, numChannels, fs, controller)

    flow.collect { dataFromMiroza ->
        val data = circularBuffer.obtain().apply {
            timestamp = dataFromMiroza.timestamp
            peakFound = false
            leadOff = dataFromMiroza.leadOffs
            sampleId = dataFromMiroza.sampleId
        }

        // Rebuild the filters when the utility frequency has changed
        if (controller.utilityFrequencyConfigRequired.compareAndSet(true, false)) {
            // compareAndSet clears the flag atomically, so each request triggers exactly one
            // rebuild, applied before this sample is filtered.
            reconfigureFilters(onlineEcgFilters, numChannels, fs, controller)
        }

        // Lead i goes through filter i, so the number of leads must not exceed the numChannels
        // filters built.
        dataFromMiroza.leads.forEachIndexed { index, rawValue ->
            // prepare a buffer with filtered ecg data (which will be used for the rr peak detection algorithm)
            data.filteredData[index] = onlineEcgFilters[index].filterData(rawValue)
        }
        emit(data)
    }
}

private fun reconfigureFilters(onlineEcgFilters: ArrayList<CombinedFilter>, numChannels: Int, fs: Float, controller: EcgAcquisitionControllerModuleImpl) {
    // Clearing first leaves exactly numChannels new filters configured for the current utility
    // frequency.
    onlineEcgFilters.clear()
    repeat(numChannels) {
        onlineEcgFilters.add(configureOnlineEcgFilter(fs.toInt(), controller.utilityFrequency))
    }
}
