/*
 * Receives each message list from a flow and stores it in the view model's message state.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.chat.client.models.StreamChatMessage

internal class ChatMessagesCollector(
    private val viewModel: ChatConversationViewModel
) : FlowCollector<List<StreamChatMessage>> {
    override suspend fun emit(value: List<StreamChatMessage>) {
        // The old value is ignored, so each emission replaces the whole list.
        viewModel._messagesState.update { value }
    }
}
