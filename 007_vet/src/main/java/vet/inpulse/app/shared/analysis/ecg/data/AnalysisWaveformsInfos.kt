/*
 * Groups per-waveform analysis metadata under one chart sampling rate. It precomputes parallel
 * lists, each in the same order as analysisWaveformsMetadata, for callers needing one field across
 * all waveforms.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.WaveformMetadata

data class AnalysisWaveformsInfos(
    val chartSamplingFrequency: Float,
    val analysisWaveformsMetadata: List<AnalysisWaveformMetadata>
) {
    val samplingFrequencies = analysisWaveformsMetadata.map { it.samplingFrequency }
    val waveformsSizes = analysisWaveformsMetadata.map { it.waveformSize }
    val absoluteStartIndexes = analysisWaveformsMetadata.map { it.absoluteStartIndex }
    val downSampledSizes = analysisWaveformsMetadata.map { it.downSampledSize }
    val downSampledStartIndexes = analysisWaveformsMetadata.map { it.downSampledStartIndex }
    val downSamplingFactors = analysisWaveformsMetadata.map { it.downSamplingFactor }
    /**
     * Sums raw sizes, not down-sampled ones, and is zero for an empty list.
     */
    val totalSamples = waveformsSizes.sum()

    fun toWaveformMetadataList(): List<WaveformMetadata> =
        analysisWaveformsMetadata.map { it.toWaveformMetadata() }
}
