/*
 * Wraps the chat input area in a Material 3 surface that uses the theme's primary color for its
 * content and sits 2 dp tonally raised. It holds the conversation's view model, coroutine scope,
 * list state, focus requester and the two shared mutable states, and passes all of them unchanged
 * to UserInputSurfaceContent.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.chat.viewModels.ChatConversationViewModel
import vet.inpulse.chat.client.models.StreamChatMessage

class ChatConversationColumnContent(
    private val viewModel: ChatConversationViewModel,
    private val scope: CoroutineScope,
    private val lazyListState: LazyListState,
    private val focusRequester: FocusRequester,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val editingOriginalMessage: MutableState<StreamChatMessage?>,

    ) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Surface(
            contentColor = MaterialTheme.colorScheme.primary,
            tonalElevation = 2.dp
        ) {
            // A new UserInputSurfaceContent is built on each recomposition and keeps no state of
            // its own, so the caller's MutableState holders carry the text and edit mode across
            // recompositions.
            UserInputSurfaceContent(
                viewModel = viewModel,
                scope = scope,
                lazyListState = lazyListState,
                focusRequester = focusRequester,
                textFieldValue = textFieldValue,
                editingOriginalMessage = editingOriginalMessage,
            ).invoke()
        }
    }
}
