/*
 * A flow that, each time it is collected, collects the wrapped upstream through an
 * UnsafeTransformCollector built around the caller's collector.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage

internal class UnsafeTransformFlow(
    private val thisUnsafeTransformInlined: Flow<EpochMessage>,
): Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        thisUnsafeTransformInlined.collect(UnsafeTransformCollector(collector))
    }
}
