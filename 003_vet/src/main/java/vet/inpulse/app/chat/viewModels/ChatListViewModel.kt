/*
 * Backs a chat channel list screen. Channels observed from the injected StreamChatClient are held
 * in one eagerly started state flow, and the list adapter and the species and breed map flows all
 * read from it. The adapter keeps channels whose name or last message text matches the query and
 * leaves their order unchanged. Filter-panel visibility and the chosen channel type are state
 * flows the screen sets, and deletion runs on the screen's scope and only logs its outcome.
 */
package vet.inpulse.app.chat.viewModels

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.chat.chatLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized

class ChatListViewModel : BaseListViewModel<String, StreamChatChannelItem, String, Unit, Unit>(),
    KoinComponent {
    private val client: StreamChatClient by inject()
    internal val stringRepository: StringsRepository by inject()
    internal val staticData: StaticDataDBConnector by inject()

    private val logger = chatLogModule.getLogger(ChatListViewModel::class)

    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    private val _channelType = MutableStateFlow<String?>(null)
    val channelType = _channelType.asStateFlow()

    private val _patientBreed = MutableStateFlow<PatientBreed?>(null)
    val patientBreed = _patientBreed.asStateFlow()

    private val _patientSpecies = MutableStateFlow<PatientSpecies?>(null)
    val patientSpecies = _patientSpecies.asStateFlow()

    /**
     * Eager start means one collection of observeChannels runs from construction, beginning with
     * an empty list, so consumers never wait for a subscriber to appear.
     */
    private val _channels = client.observeChannels().stateIn(
        screenModelScope,
        SharingStarted.Eagerly,
        emptyList()
    )

    /**
     * Derived from the shared channel list and exposed as an empty map until the first value
     * arrives.
     */
    val speciesMap = ChannelSpeciesMapFlow(_channels, model = this)
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyMap()
        )

    val breedsMap = ChannelBreedsMapFlow(_channels, model = this)
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyMap()
        )

    /**
     * The default filter "" is blank, so every channel shows until a query is set.
     */
    override val adapter: FilteredListAdapter<StreamChatChannelItem, String, Unit, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultFilter = "",
            defaultSorter = Unit,
            itemLoader = { _, _ ->
                _channels
            },
            itemFilter = { filter, channel ->
                if (filter.isBlank()) {
                    // A whitespace-only query such as "  " also counts as blank and keeps every
                    // channel.
                    return@FilteredListAdapter true
                } else {
                    // A null name or null last message counts as no match for that field, so a
                    // channel passes if either field matches.
                    val nameMatch = channel.name?.containsNormalized(filter) ?: false
                    val textMatch =
                        channel.lastMessage?.text?.containsNormalized(filter) ?: false

                    nameMatch || textMatch
                }
            },
            itemSorter = { sorting, data ->
                data
            },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation,
        )

    /**
     * This method does not edit _channels itself; the list can only change through
     * observeChannels.
     */
    fun deleteChannel(type: String, channelId: String) {
        screenModelScope.launch {
            val result = client.api.deleteChannel(type, channelId)
            if (result.isSuccess) {
                // getOrThrow cannot throw here because success was checked just above.
                val response = result.getOrThrow()

                logger.i { "Channel deleted: ${response.channel.channel?.name}" }
            }

            // On failure only the exception message is logged, and the caller is not told.
            result.exceptionOrNull()?.let {
                logger.e { "Error to delete channel: ${it.message}" }
            }
        }
    }

    fun changeShowFilterAndOrder(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    fun updateChannelType(type: String) {
        // channelType starts as null and becomes non-null only through this method.
        _channelType.value = type
    }

}
