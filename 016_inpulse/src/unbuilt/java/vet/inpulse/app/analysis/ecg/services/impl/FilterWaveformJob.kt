/*
 * Filters one lead's samples through a filter pipeline and returns them tagged with that lead,
 * logging the input size and rate first.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.analysis.ecg.utils.applyFilter
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterPipeline

private class FilterWaveformJob(
    private val service: EcgAnalysisServiceImpl,
    private val data: FloatArray,
    private val actualPipeline: FilterPipeline,
    private val samplingFrequencies: List<Float>,
    private val waveformIndex: Int,
    private val lead: EcgLead,
) {
    suspend operator fun invoke(): Pair<EcgLead, FloatArray> {
        service.logger.t { "Filtering waveform for lead: $lead, size: ${data.size}, sampling frequency: ${samplingFrequencies[waveformIndex]}" }
        // waveformIndex must be a valid position in samplingFrequencies, or both lookups throw.
        return lead to data.applyFilter(actualPipeline, samplingFrequencies[waveformIndex])
    }
}
