/*
 * Flow collector that overwrites the handler's connectionStatistics state with each incoming
 * ChannelStatistics, so only the latest value is kept.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.io.engine.ChannelStatistics

internal class ConnectionStatisticsCollector(private val impl: RecordAcquisitionHandlerImpl) :
    FlowCollector<ChannelStatistics> {
    override suspend fun emit(value: ChannelStatistics) {
        impl.connectionStatistics.update { value }
    }
}
