package vet.inpulse.app.chat.viewModels

import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects a message id and marks messages as read up to that message, provided it was sent
 * by someone else and AFTER [ChatConversationViewModel._lastReadDate].
 */
@OptIn(ExperimentalTime::class)
internal class ReadMarkingCollector(
    private val viewModel: ChatConversationViewModel
) : FlowCollector<String?> {
    override suspend fun emit(messageId: String?) {
        // A null id means nothing is being observed, so no read marking happens.
        if (messageId == null) return
        // Until the last read date is known, nothing is marked, since there is no baseline to
        // compare against.
        val lastRead = viewModel._lastReadDate.value ?: return
        val message =
            viewModel._messagesState.value.find { it.id == messageId } ?: return
        if (message.fromId == viewModel.client.myselfId) return
        // Only messages strictly newer than the last read date trigger marking; an equal timestamp
        // is skipped.
        if (message.sentAt > lastRead) viewModel.markMessageReadUpTo(message)
    }
}
