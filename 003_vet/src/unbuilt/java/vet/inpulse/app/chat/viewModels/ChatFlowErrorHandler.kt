/*
 * Logs a message-list flow's error through the view model's logger and emits no replacement list.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.chat.client.models.StreamChatMessage

internal class ChatFlowErrorHandler(
    private val viewModel: ChatConversationViewModel
) {
    suspend operator fun FlowCollector<List<StreamChatMessage>>.invoke(e: Throwable) {
        // Only the message text is logged, not the stack trace.
        viewModel.logger.e { "Flow error: ${e.message}" }
    }
}
