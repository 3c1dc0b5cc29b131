/*
 * Turns each channel list from upstream into one map from channel id to patient species and emits
 * it downstream; species are resolved with the view model's string repository and static data.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.core.models.model.PatientSpecies

class ChannelSpeciesMapCollector(
    private val downstream: FlowCollector<Map<String, PatientSpecies?>>,
    private val model: ChatListViewModel,
) : FlowCollector<List<StreamChatChannelItem>> {

    override suspend fun emit(value: List<StreamChatChannelItem>) {
        // Maps each channel id to the species of its ECG record, or null when the channel has none
        val destination =
            LinkedHashMap<String, PatientSpecies?>(
                (value.size / 0.75f + 1.0f).toInt().coerceAtLeast(16),
            )

        for (item in value) {
            // A repeated cid keeps its first position but takes the later species.
            destination[item.cid] = item.channel_meta_data?.ecgRecordInfo?.getPatientSpeciesOrNull(
                model.stringRepository,
                model.staticData,
            )
        }

        // An empty list still emits, as an empty map.
        downstream.emit(destination)
    }

}
