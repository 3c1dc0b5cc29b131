/*
 * Pushes each emitted message list into the view model's message state, then marks messages as
 * loaded.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.chat.client.models.StreamChatMessage

internal class MessagesCollector(
    private val viewModel: ChatConversationViewModel
) : FlowCollector<List<StreamChatMessage>> {
    override suspend fun emit(messages: List<StreamChatMessage>) {
        viewModel._messagesState.update { messages }
        // This is set after the state update, so an empty list also counts as loaded.
        viewModel._messagesLoaded.value = true
    }
}
