/*
 * Renders the message input field and decides what confirming it does: it sends a new message, or
 * saves an edit when an edited message is set. The text and the edited message live in
 * MutableState holders owned by the caller, so reading them here recomposes this view when they
 * change. Both branches, and cancelling, reset the field to an empty value.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.chat.viewModels.ChatConversationViewModel
import vet.inpulse.app.chat.views.components.UserInputTextView
import vet.inpulse.chat.client.models.StreamChatMessage

class UserInputSurfaceContent(
    private val viewModel: ChatConversationViewModel,
    private val scope: CoroutineScope,
    private val lazyListState: LazyListState,
    private val focusRequester: FocusRequester,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val editingOriginalMessage: MutableState<StreamChatMessage?>,
) {
    @Composable
    operator fun invoke() {
        UserInputTextView(
            textFieldValue = textFieldValue.value,
            onTextChanged = { addedText ->
                textFieldValue.value = addedText
            },
            hasText = textFieldValue.value.text.isNotBlank(),
            editingOriginalMessage = editingOriginalMessage.value,
            onConfirmMessage = {
                if (editingOriginalMessage.value == null) {
                    // Blank or whitespace-only text is not sent, but the list still scrolls and
                    // the field is still cleared.
                    if (textFieldValue.value.text.isNotBlank()) {
                        viewModel.sendTextMessage(textFieldValue.value.text)
                    }
                    // The scroll call is launched in the given scope as a coroutine rather than
                    // run inside the confirm callback.
                    scope.launch {
                        lazyListState.scrollToLatest()
                    }
                } else {
                    viewModel.updateMessage(
                        editingOriginalMessage.value!!.id,
                        textFieldValue.value.text
                    )
                    // Clearing the edited message returns the input to new-message mode for the
                    // next confirm.
                    editingOriginalMessage.value = null
                }
                textFieldValue.value = TextFieldValue()
            },
            onCancelEdit = {
                textFieldValue.value = TextFieldValue()
                editingOriginalMessage.value = null
            },
            focusRequester = focusRequester,
        )
    }
}
