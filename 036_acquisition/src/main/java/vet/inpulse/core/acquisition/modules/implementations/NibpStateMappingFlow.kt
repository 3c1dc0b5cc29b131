package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.miroza.core.device.data.NibpData

// Flow of NibpState derived from a flow of NIBP samples
internal class NibpStateMappingFlow(
    private val source: Flow<NibpData>,
) : Flow<NibpState> {
    override suspend fun collect(collector: FlowCollector<NibpState>) {
        // Each collection starts a new collection of the source and maps one state per sample,
        // with no deduplication.
        source.collect(NibpStateMappingCollector(collector))
    }
}
