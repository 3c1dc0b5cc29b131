package vet.inpulse.app.analysis.ecg.utils

import kotlin.math.roundToInt

import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

/**
 * Filters one lead offline with the filters of [filterPipeline], in their list order, run forward
 * and backward (no phase shift). The sampling frequency is rounded to whole hertz for the filter
 * design. Generic definitions add no stage. The input array is left unchanged.
 */
fun applyFilter(samples: FloatArray, filterPipeline: FilterPipeline, samplingFrequency: Float): FloatArray {
    val filter = offlineFilter(samplingFrequency.roundToInt(), filterPipeline)
    val outData = FloatArray(samples.size)
    // Filtering into a fresh array keeps the input untouched, and the whole length is filtered
    // from index 0.
    filter.filtFilt(samples, 0, outData, 0, outData.size)
    return outData
}

/**
 * Receiver form of [applyFilter].
 */
@JvmName("applyFilterTo")
fun FloatArray.applyFilter(filterPipeline: FilterPipeline, samplingFrequency: Float): FloatArray =
    applyFilter(this, filterPipeline, samplingFrequency)

private fun offlineFilter(samplingFrequency: Int, configuration: FilterPipeline): CombinedFilter {
    // Stages are added in pipeline order, which is the order the combined filter runs them in.
    val filter = CombinedFilter(samplingFrequency)
    when (configuration) {
        is FilterPipeline.V1 -> configuration.filters.forEach {
            when (it) {
                is FilterDefinition.Butter -> filter.add(
                    SimpleFilter(
                        samplingFrequency,
                        IIR.butter(it.order, it.cutoffFrequency, 0.0f, samplingFrequency, it.responseType.toIIRType())
                    )
                )

                is FilterDefinition.Notch -> filter.add(
                    SimpleFilter(samplingFrequency, IIR.notch(it.notchFrequency, samplingFrequency, it.width.roundToInt()))
                )

                is FilterDefinition.Generic -> {
                    // No filter to add here
                }
            }
        }
    }
    return filter
}

/**
 * Listing every case ties the two enums by name. Adding a response type breaks compilation here
 * rather than mapping it silently.
 */
private fun FilterResponseType.toIIRType() = when (this) {
    FilterResponseType.LOW_PASS -> IIR_TYPE.LOW_PASS
    FilterResponseType.HIGH_PASS -> IIR_TYPE.HIGH_PASS
    FilterResponseType.BAND_PASS -> IIR_TYPE.BAND_PASS
    FilterResponseType.BAND_STOP -> IIR_TYPE.BAND_STOP
}
