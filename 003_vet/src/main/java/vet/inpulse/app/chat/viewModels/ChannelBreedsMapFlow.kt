/*
 * Adapts a flow of channel lists into a flow of channel-id-to-breed maps; each collect call
 * collects the upstream flow again through a new ChannelBreedsMapCollector.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.core.models.model.PatientBreed

class ChannelBreedsMapFlow(
    private val flow: Flow<List<StreamChatChannelItem>>,
    private val model: ChatListViewModel,
) : Flow<Map<String, PatientBreed?>> {

    override suspend fun collect(collector: FlowCollector<Map<String, PatientBreed?>>) {
        flow.collect(ChannelBreedsMapCollector(collector, model))
    }
}
