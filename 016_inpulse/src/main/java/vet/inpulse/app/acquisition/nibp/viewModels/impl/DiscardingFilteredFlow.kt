/*
 * Wraps an upstream flow so that each collect goes through a DiscardingFilteredCollector. That
 * collector uses the given counter, which is never reset here, so a later collect carries on the
 * count. Counting from 0 with sampleFrequency 100, the first 199 samples are dropped.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample

internal class DiscardingFilteredFlow(
    private val upstream: Flow<NibpOnlineOscilometrySample>,
    private val counter: AtomicInt,
    private val sampleFrequency: Int,
) : Flow<NibpOnlineOscilometrySample> {
    override suspend fun collect(collector: FlowCollector<NibpOnlineOscilometrySample>) = upstream.collect(
        DiscardingFilteredCollector(
            collector = collector,
            counter = counter,
            sampleFrequency = sampleFrequency
        )
    )
}
