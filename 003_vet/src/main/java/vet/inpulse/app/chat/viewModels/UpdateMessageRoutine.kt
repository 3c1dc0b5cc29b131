/*
 * Sends a partial update that sets one message's text through the chat client's API, then on
 * success writes the server's returned text and updated time into the view model's message list
 * and logs; on failure it only logs, leaving the local list unchanged.
 */
package vet.inpulse.app.chat.viewModels

import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.update
import vet.inpulse.chat.api.model.request.StreamChatPartialMessageUpdateRequest

internal class UpdateMessageRoutine(
    private val updateText: String,
    private val viewModel: ChatConversationViewModel,
    private val messageId: String
) {

    @OptIn(ExperimentalTime::class)
    suspend fun updateMessage() {
        // Only the text field is set and nothing is unset, so the message's other fields are left
        // as the server holds them.
        viewModel.client.api.updateMessage(
            messageId = messageId,
            request = StreamChatPartialMessageUpdateRequest(
                set = mapOf("text" to updateText),
                unset = emptyList()
            )
        ).apply {
            onSuccess { result ->
                val newUpdatedAt = kotlin.time.Instant.parse(result.message!!.updated_at)
                // Both values are taken from the server's reply rather than from updateText, so
                // the local copy matches what the server stored.
                val newText = result.message!!.text
                viewModel._messagesState.update { list ->
                    list.map { message ->
                        if (message.id == messageId) {
                            // Only the entry with a matching id is copied; every other message
                            // keeps its existing instance.
                            message.copy(text = newText, updatedAt = newUpdatedAt)
                        } else message
                    }
                }
                viewModel.logger.i { "Message updated" }
            }
            onFailure {
                viewModel.logger.e { "Error to updated message: ${it.message}" }
            }
        }
    }
}
