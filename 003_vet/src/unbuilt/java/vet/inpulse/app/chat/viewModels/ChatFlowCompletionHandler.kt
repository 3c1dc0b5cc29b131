/*
 * Logs a warning through the view model's logger when a message-list flow ends.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.chat.client.models.StreamChatMessage

internal class ChatFlowCompletionHandler(
    private val viewModel: ChatConversationViewModel
) {
    suspend operator fun FlowCollector<List<StreamChatMessage>>.invoke(it: Throwable?) {
        // Logs the throwable's cause rather than the throwable, so this prints null after normal
        // completion.
        viewModel.logger.w { "Flow completed or cancelled ${it?.cause}" }
    }
}
