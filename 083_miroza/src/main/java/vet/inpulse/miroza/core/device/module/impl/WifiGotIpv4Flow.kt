/*
 * A flow that narrows source to its GotIpv4 wifi events, re-collecting source on each collect.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiGotIpv4Flow(
    private val source: Flow<Any>,
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        source.collect(WifiGotIpv4Collector(collector))
    }
}
