/*
 * Builds chart-ready metadata for a sequence of waveform segments. A shared chart sampling
 * frequency is chosen first. Each segment then gets its start offset in original samples and in
 * down-sampled chart samples, both computed by summing the segments before it.
 */
@file:JvmName("AnalysisWaveformKt")

package vet.inpulse.app.shared.analysis.ecg.data

import kotlin.math.roundToInt
import vet.inpulse.core.models.model.WaveformMetadata

fun List<WaveformMetadata>.convertToAnalysisWaveformMetadata(): AnalysisWaveformsInfos {
    // Uses the lowest sampling frequency across all segments, and an empty list throws from
    // first(). A minimum of 530 is kept, while 600 or 250 falls back to 500.
    val chartsSamplingFrequency = first().let {
        when (it) {
            is WaveformMetadata.V1 -> {
                this.map { wfm ->
                    when (wfm) {
                        is WaveformMetadata.V1 -> wfm.samplingFrequency
                    }
                }
                    .reduce { acc, next -> minOf(acc, next) }
                    .let { samplingFrequency ->
                        if (samplingFrequency in 523.0..543.0) {
                            samplingFrequency
                        } else {
                            500.0f
                        }
                    }
            }

        }
    }
    return AnalysisWaveformsInfos(
        chartSamplingFrequency = chartsSamplingFrequency,
        analysisWaveformsMetadata = this.mapIndexed { index, waveformMetadata ->
            when (waveformMetadata) {
                is WaveformMetadata.V1 -> {
                    // For example, with earlier segments of 1000 and 2000 samples, the third
                    // segment starts at 3000. Each index re-sums its predecessors, so the work
                    // grows quadratically with list length.
                    val previousAbsoluteStartIndex = if (index > 0) {
                        // Compute the previous absolute start index by summing up the number of samples
                        // of the previous waveforms
                        (0 until index)
                            .map { idx ->
                                when (val previousWaveform = this[idx]) {
                                    is WaveformMetadata.V1 -> previousWaveform.numSamples
                                }
                            }
                            .sum()
                    } else {
                        0
                    }
                    // Each earlier segment contributes numSamples divided by its rounded rate
                    // ratio, using integer division: 1001 samples at 1000 Hz with a 500 Hz chart
                    // give 1001 / 2 = 500.
                    val previousDownSampledAbsoluteStartIndex = if (index > 0) {
                        // Compute the previous down-sampled absolute start index by summing up the number of down-sampled samples
                        // of the previous waveforms
                        // Calculating the down-sampling factor for each waveform
                        (0 until index)
                            .map { idx ->
                                when (val previousWaveform = this[idx]) {
                                    is WaveformMetadata.V1 -> {
                                        (previousWaveform.numSamples / (previousWaveform.samplingFrequency / chartsSamplingFrequency).roundToInt())
                                    }
                                }
                            }
                            .sum()
                    } else {
                        0
                    }
                    // Both offsets and the chosen chart frequency go into each segment's metadata,
                    // together with its position in the list.
                    AnalysisWaveformMetadata.fromWaveformMetadata(
                        waveformMetadata = waveformMetadata,
                        waveformIndex = index,
                        chartsSamplingFrequency = chartsSamplingFrequency,
                        absoluteStartIndex = previousAbsoluteStartIndex,
                        downSampledStartIndex = previousDownSampledAbsoluteStartIndex
                    )
                }
            }
        }
    )
}
