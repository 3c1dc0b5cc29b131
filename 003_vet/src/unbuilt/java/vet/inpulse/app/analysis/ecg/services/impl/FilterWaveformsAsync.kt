/*
 * Filters every lead of one waveform concurrently. Each lead's samples get a block from the
 * service's filterJob, which runs as its own async task on the given dispatcher inside the
 * caller's scope, and the results are gathered back into a lead-keyed map.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterPipeline

internal class FilterWaveformsAsync(
    private val waveform: Map<EcgLead, FloatArray>,
    private val dispatcher: CoroutineDispatcher,
    private val service: EcgAnalysisServiceImpl,
    private val actualPipeline: FilterPipeline,
    private val samplingFrequencies: List<Float>,
    private val waveformIndex: Int
) : suspend CoroutineScope.() -> Map<EcgLead, FloatArray> {
    override suspend fun invoke(scope: CoroutineScope): Map<EcgLead, FloatArray> {
        return waveform
            .map { (lead, waveform) ->
                val block = service.filterJob(
                    waveform, actualPipeline, samplingFrequencies, waveformIndex, lead
                )
                // awaitAll suspends until every task finishes and rethrows the first failure;
                // toMap works because each block returns a lead-to-array pair.
                scope.async(dispatcher, block = block)
            }
            .awaitAll()
            .toMap()
    }

}
