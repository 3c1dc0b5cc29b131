/*
 * Draws a stateless chat composer whose text, edit target and emoji-picker state all come from the
 * caller, with every change reported back through callbacks. UserInputTextView stacks an edit
 * banner from EditingMessageView above a row holding the emoji toggle, the private
 * UserInputTextField and the send button. The field catches hardware Enter, Shift+Enter and Escape
 * before normal text handling and routes them to the same send and cancel callbacks the buttons
 * use. The addText helper builds the new TextFieldValue for a Shift+Enter line break.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_message
import zalnenex.app.generated.resources.type_a_message

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.chat.client.models.StreamChatMessage

/**
 * The opt-in annotation passes the experimental-API requirement on to every caller of this
 * composable.
 */
@ExperimentalFoundationApi
@Composable
fun UserInputTextView(
    keyboardType: KeyboardType = KeyboardType.Text,
    onInputTextChanged: (TextFieldValue) -> Unit,
    inputText: TextFieldValue,
    sendMessageEnabled: Boolean,
    editingMessage: StreamChatMessage?,
    onSendMessageClick: () -> Unit,
    onCancelEditing: () -> Unit,
    showEmojiPicker: Boolean,
    onToggleEmojiPicker: () -> Unit,
    focusRequester: FocusRequester = FocusRequester(),
) {
    // Send icon colour while sendMessageEnabled is false: onSurface at 30% opacity.
    val disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
    // Only the disabled colours are overridden, so the disabled send button has no container fill
    // and a dimmed icon, while the enabled look keeps the theme defaults.
    val iconColors = IconButtonDefaults.iconButtonColors().copy(
        disabledContainerColor = Color.Transparent,
        disabledContentColor = disabledContentColor,
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The banner appears only while a message is being edited and disappears as soon as the
        // caller clears editingMessage.
        if (editingMessage != null) {
            EditingMessageView(editingMessage.text, onCancelEditing)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Shows a keyboard icon while the picker is open and an emoji icon otherwise. Clip
            // comes before clickable so the ripple is round, and padding comes after it, so the
            // tap target is 24 + 8 + 8 = 40dp.
            Icon(
                imageVector = if (showEmojiPicker) Icons.Outlined.Keyboard else Icons.Outlined.EmojiEmotions,
                contentDescription = null,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onToggleEmojiPicker)
                    .padding(8.dp)
                    .size(24.dp),
            )

            // weight(1f) lets the field take whatever width is left after the two icons and the
            // 8dp gaps. Escape in the field uses the same cancel callback as the banner's close
            // button.
            UserInputTextField(
                inputText = inputText,
                keyboardType = keyboardType,
                modifier = Modifier.weight(1f),
                focusRequester = focusRequester,
                onEscKeyPressed = onCancelEditing,
                onInputTextChanged = onInputTextChanged,
                onSendMessageClicked = onSendMessageClick,
            )

            // The click reaches onSendMessageClick only when sendMessageEnabled is true, and then
            // the disabled colours above apply.
            IconButton(
                onClick = onSendMessageClick,
                enabled = sendMessageEnabled,
                colors = iconColors,
            ) {
                // The icon shows a tick while editing and a send arrow otherwise, so the same
                // button confirms an edit or sends a new message.
                Icon(
                    imageVector = if (editingMessage != null) {
                        Icons.Default.Done
                    } else {
                        Icons.AutoMirrored.Filled.Send
                    },
                    contentDescription = null,
                )
            }
        }
    }
}

/**
 * Shows the message being edited as a label plus that message's text, with a close button that
 * calls cancelEdit.
 */
@Composable
fun EditingMessageView(
    message: String,
    cancelEdit: () -> Unit,
) {
    val iconColors = IconButtonDefaults.iconButtonColors().copy(
        disabledContainerColor = Color.Transparent,
        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
    )

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(start = 8.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )

        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = stringResource(Res.string.edit_message),
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // Cut to one line with an ellipsis, so a long message does not push the input row
            // down.
            Text(
                text = message,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        IconButton(
            onClick = cancelEdit,
            colors = iconColors,
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
            )
        }
    }
}

@Composable
private fun UserInputTextField(
    inputText: TextFieldValue,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = FocusRequester(),
    onEscKeyPressed: () -> Unit,
    onInputTextChanged: (TextFieldValue) -> Unit,
    onSendMessageClicked: () -> Unit,
) {
    // The field and the placeholder share this Box and both sit at the centre-start, so the hint
    // lines up with where typing begins.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        // Enter sends, Shift+Enter inserts a line break, Escape cancels editing
        val onKeyEvent = remember(
            inputText,
            onEscKeyPressed,
            onInputTextChanged,
            onSendMessageClicked,
        ) {
            // The lambda is remembered with inputText as a key, so it is rebuilt on every text
            // change. Without that key, Shift+Enter would insert into an old copy of the text and
            // drop the latest typing.
            onKeyEvent@{ keyEvent: KeyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) {
                    // Only KeyDown is handled, so one press fires once; key-up and other events
                    // pass through untouched.
                    return@onKeyEvent false
                }
                when (keyEvent.key) {
                    // Both the main and the numeric-pad Enter keys are treated the same way.
                    Key.Enter, Key.NumPadEnter -> {
                        if (keyEvent.isShiftPressed) {
                            // The line break is added through onInputTextChanged because the event
                            // is consumed below, so the field never inserts its own newline.
                            onInputTextChanged(
                                inputText.addText(
                                    newString = "\n",
                                ),
                            )
                        } else {
                            onSendMessageClicked()
                        }
                        // Returning true consumes the event in the preview pass, before
                        // BasicTextField sees it. Plain Enter therefore sends without also adding
                        // a newline.
                        true
                    }
                    Key.Escape -> {
                        onEscKeyPressed()
                        // Escape is also consumed so nothing further handles it.
                        true
                    }
                    else -> false
                }
            }
        }

        // onPreviewKeyEvent runs on the way down to the field, which is what lets the handler
        // above pre-empt the field's own Enter handling.
        BasicTextField(
            modifier = Modifier
                .onPreviewKeyEvent(onKeyEvent)
                .fillMaxWidth()
                .focusRequester(focusRequester),
            value = inputText,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Send,
            ),
            maxLines = 7,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurfaceVariant),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                fontStyle = MaterialTheme.typography.bodyLarge.fontStyle,
            ),
            onValueChange = remember(onInputTextChanged) {
                {
                    // The wrapping lambda is remembered on onInputTextChanged, so the field gets
                    // the same onValueChange instance across recompositions until the callback
                    // changes.
                    onInputTextChanged(it)
                }
            },
        )
        // The hint uses the same colour as the typed text.
        val disableContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        // The hint shows only when the text is empty. It is drawn after the field, so it sits on
        // top, but it has no click handler.
        if (inputText.text.isEmpty()) {
            Text(
                text = stringResource(Res.string.type_a_message),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = disableContentColor,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Replaces the current selection with the given string and moves the cursor to the end of the text
private fun TextFieldValue.addText(
    newString: String,
) = copy(
    text = text.replaceRange(
        startIndex = selection.min,
        endIndex = selection.max,
        replacement = newString,
    ),
    selection = TextRange(
        text.replaceRange(
            startIndex = selection.min,
            endIndex = selection.max,
            replacement = newString,
        ).length,
    ),
)
