/*
 * Wraps a source of epoch messages so that collectors receive only ECG data messages from a given
 * epoch onward.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

internal class EpochEcgFlow(
    private val source: Flow<EpochMessage>,
    private val epoch: Epoch,
) : Flow<EpochMessage> {
    /**
     * Each collect call collects the source anew through a fresh filtering collector.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) = source.collect(
        EpochEcgDataCollector(collector, epoch)
    )
}
