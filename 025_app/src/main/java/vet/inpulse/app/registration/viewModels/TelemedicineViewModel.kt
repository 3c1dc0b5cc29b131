package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.telemedicineCenter.screens.TelemedicineScreenTabs
import vet.inpulse.chat.client.StreamChatClient

/**
 * Screen model of the telemedicine center home: tab state and navigation are delegated to the
 * given screen manager, which starts on the exams waiting for a report. It also tells whether any
 * chat channel has unread messages, for the badge on the chats tab.
 */
class TelemedicineViewModel(
    private val screenManager: DefaultScreenManager<TelemedicineScreenTabs> =
        DefaultScreenManager(TelemedicineScreenTabs.ExamsToBeReported),
) : ScreenModel, KoinComponent, ScreenManager<TelemedicineScreenTabs> by screenManager {

    private val chatClient: StreamChatClient by inject()

    val hasUnreadMessages: StateFlow<Boolean> = chatClient.observeChannels()
        .map { channels -> channels.any { it.unreadMessages > 0 } }
        .stateIn(screenModelScope, SharingStarted.WhileSubscribed(5_000), false)
}
