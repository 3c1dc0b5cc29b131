/*
 * Lays out a chat conversation as a full-size column, with the message list above and a
 * caller-supplied input field below it. The messages, list state, selection flag, members and
 * callbacks are all passed straight through to Messages.
 */
package vet.inpulse.app.chat.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.chat.views.components.Messages
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.chat.client.models.StreamChatUserInChannel

@Composable
fun ChatConversationView(
    modifier: Modifier = Modifier,
    messages: List<StreamChatMessage>,
    lazyListState: LazyListState,
    navigateToProfile: (String) -> Unit,
    isSelected: Boolean,
    members: List<StreamChatUserInChannel>,
    onMessageLongClickSelection: (StreamChatMessage) -> Unit,
    userIsMe: (String) -> Boolean,
    userInputField: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .border(2.dp, Color.Transparent)
    ) {
        // Weight 1f makes Column measure the input field first and give the list whatever height
        // remains, so the list scrolls while the input stays at the bottom.
        Messages(
            modifier = Modifier.weight(1f),
            messageItems = messages,
            lazyListState = lazyListState,
            isSelected = isSelected,
            members = members,
            navigateToProfile = navigateToProfile,
            userIsMe = userIsMe,
            onMessageLongClickSelection = onMessageLongClickSelection
        )

        // Runs inside this Column's ColumnScope, so the slot can use weight or alignment modifiers
        // itself.
        userInputField()
    }
}
