package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt
import kotlin.time.measureTimedValue
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.app.shared.utils.analysis.ecg.downSampled
import vet.inpulse.krafiks.CircularFloatArray

/**
 * Rebuilds the chart buffers and R indexes from a list of processed waveforms, then publishes them
 * and sets the state back to Ready.
 */
@Suppress("ktlint:standard:function-naming")
private fun ProcessedWaveformsCollector(
    service: EcgAnalysisServiceImpl,
    waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
    firstRIndexes: Ref.ObjectRef<List<List<Int>>?>,
) = FlowCollector<List<AnalysisWaveform>> { processed ->
    if (processed.isEmpty()) {
        // An empty list leaves every piece of state untouched, which also avoids calling first()
        // on an empty list below.
        return@FlowCollector
    }

    // if we collect this value, we can assume that we are processing the data
    service.state.update {
        EcgAnalysisState.Processing
    }

    // downsample waveforms
    val downSampledWaveforms = processed.downSampled(waveformsInfo.element)

    // total size parameter used to initialize waveform trails buffers
    val totalSize = waveformsInfo.element.downSampledSizes.sum()

    // init chart data buffers
    val newChartData = downSampledWaveforms.first().data.mapValues {
        // Each lead buffer holds every waveform in a row, so its size is the sum of all
        // downsampled sizes; two waveforms of 500 and 300 samples give 800.
        WaveformData.Static(
            data = CircularFloatArray(totalSize),
        )
    }

    // accumulate R indexes to be displayed in the morphology tab
    val processedRIndexes = mutableListOf<List<Int>>()

    // firstRIndexes, when set, must hold one entry per waveform in this same order, because it is
    // read by waveformIndex.
    processed.forEachIndexed { waveformIndex, processedWaveform ->

        // check if R indexes were calculated
        firstRIndexes.element?.let { rIndexes ->
            processedRIndexes.add(rIndexes[waveformIndex])
        } ?: run {
            service.logger.t {
                "Calculating R indexes for waveform index: $waveformIndex; lead: ${service.hrvSelectedLead.value}"
            }

            // lookup r peak indexes for the selected lead
            val (rIndexes, duration) = measureTimedValue {
                // getValue throws if the selected lead is missing from a waveform, and the
                // sampling frequency is rounded to a whole number of hertz.
                calculateRIndexes(
                    ecg = processedWaveform.data.getValue(service.hrvSelectedLead.value),
                    species = service.species.toSigProcSpecies(),
                    samplingFrequency = processedWaveform.samplingFrequency.roundToInt(),
                )
            }

            service.logger.t {
                "Calculated R indexes for waveform index: $waveformIndex; lead: ${service.hrvSelectedLead.value}; duration: $duration"
            }

            processedRIndexes.add(rIndexes)
        }

        // retrieve already downsampled waveform
        val downSampledWaveform = downSampledWaveforms[waveformIndex]

        // add downsampled waveform to chart data buffers
        for ((lead, _) in processedWaveform.data) {
            // Leads that the first waveform lacks get no buffer and are skipped here.
            newChartData[lead]?.let { buffer ->
                val downSampledData = downSampledWaveform.data.getValue(lead)
                buffer.data.addData(downSampledData)

                // add line marker for waveform separation (if not the first waveform)
                if (waveformIndex != 0) {
                    // add marker to the buffer
                    buffer.markers.add(
                        MarkerData.Line(downSampledWaveform.absoluteStartIndex),
                    )
                }
            }
        }
    }

    // reset first R indexes in order to allow recalculation
    firstRIndexes.element = null

    // update the record leads - actually the leads of the first processed waveform
    service.recordLeads.update { processed.first().data.keys }

    // update chart data
    service.chartData.update { newChartData }

    // update r peak indexes
    service._unsortedRIndexes.update { processedRIndexes }

    // analysis state return to ready
    service.state.update { EcgAnalysisState.Ready }
}
