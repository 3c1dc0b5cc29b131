/*
 * Adapts a flow of channel lists into a flow of channel-id-to-species maps; each collect call
 * collects the upstream flow again through a new ChannelSpeciesMapCollector.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.core.models.model.PatientSpecies

class ChannelSpeciesMapFlow(
    private val flow: Flow<List<StreamChatChannelItem>>,
    private val model: ChatListViewModel,
) : Flow<Map<String, PatientSpecies?>> {

    override suspend fun collect(collector: FlowCollector<Map<String, PatientSpecies?>>) {
        flow.collect(ChannelSpeciesMapCollector(collector, model))
    }
}
