/*
 * Logs failures of the channel-info flow with the view model's logger, and is typed to fit a
 * flow's catch handler.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.chat.client.models.StreamChatChannelItem

internal class ChannelInfoErrorHandler(
    private val viewModel: ChatConversationViewModel
) : suspend FlowCollector<StreamChatChannelItem>.(Throwable) -> Unit {

    override suspend fun invoke(collector: FlowCollector<StreamChatChannelItem>, cause: Throwable) {
        // Only the message is logged, and nothing is emitted to the collector.
        viewModel.logger.e { "observeChannelInfo flow error: ${cause.message}" }
    }
}
