package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData

/**
 * Maps a Flow of EcgData samples to a flow of their sampleIds.
 */
private class LostSamplesMapFlow(
    private val upstream: Flow<EcgData>
) : Flow<Int> {

    /**
     * Cold: each collect starts a new collection of upstream, mapping through
     * LostSamplesMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream
        .collect(
            LostSamplesMapCollector(collector)
        )
    }

}
