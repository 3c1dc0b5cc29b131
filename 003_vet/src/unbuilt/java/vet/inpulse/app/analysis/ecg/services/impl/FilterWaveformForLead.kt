/*
 * Logs the waveform's size and sampling frequency, then filters it through the given pipeline at
 * the sampling frequency found at waveformIndex. It returns the lead paired with the filtered
 * samples so each result stays tied to its lead.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterPipeline

suspend fun EcgAnalysisServiceImpl.filterWaveformForLead(
    waveform: FloatArray,
    actualPipeline: FilterPipeline,
    samplingFrequencies: List<Float>,
    waveformIndex: Int,
    lead: EcgLead
): Pair<EcgLead, FloatArray> {
    logger.t { "Filtering waveform for lead: $lead, size: ${waveform.size}, sampling frequency: ${samplingFrequencies[waveformIndex]}" }
    return lead to filterWaveform(
        waveform,
        actualPipeline,
        samplingFrequencies[waveformIndex]
    )
}
