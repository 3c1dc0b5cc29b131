/*
 * Material 3 outlined text fields for the registration screens: a general text field, email,
 * password, phone and a read-only date-time field, plus previews. Most are controlled, so the
 * caller owns the text and gets each edit or clear through a callback. Errors switch the field
 * into its error state and show a message of up to two lines as supporting text, right-aligned by
 * default. PasswordField keeps its own reveal toggle, and PhoneField keeps a local TextFieldValue
 * so it can filter input without losing the cursor. DateTimeField never edits text and turns
 * clicks and focus into requests to open a picker.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.coerceIn
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.utils.ErrorMessage

/**
 * General field whose error state comes from a single nullable ErrorMessage: null gives no error
 * styling and no supporting text, and any non-null value turns on the error state and shows its
 * text.
 */
@Composable
fun CustomTextField(
    modifier: Modifier = Modifier,
    value: String,
    label: String,
    keyboardOptions: KeyboardOptions,
    maxLines: Int = 1,
    singleLine: Boolean = true,
    errorMessage: ErrorMessage? = null,
    clearIconShow: Boolean = true,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
    readOnly: Boolean = false,
    enabled: Boolean = true,
    onValueChangeRequest: (String) -> Unit
) {
    // Fully controlled: if the caller does not pass the new string back as value, the field keeps
    // showing the old text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChangeRequest,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.outline
            )
        },
        trailingIcon = {
            if (value.isNotEmpty() && clearIconShow)
                IconButton(onClick = { onValueChangeRequest("") }) {
                    // The clear button uses the same callback as typing, with an empty string, so
                    // the caller cannot tell a clear from deleting every character.
                    Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                }
        },
        supportingText = {
            errorMessage?.let { errorMessage ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The message is limited to two lines and cut with an ellipsis, so a long
                    // message cannot grow the field's height without bound.
                    Text(
                        text = errorMessage.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        },
        isError = errorMessage != null,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        colors = colors
    )
}

/**
 * Unlike CustomTextField, the error flag and its message are separate inputs: the message is shown
 * only while isError is true, and clearing goes through its own onClearClick callback.
 */
@Composable
fun EmailField(
    modifier: Modifier = Modifier,
    email: String,
    isError: Boolean = false,
    errorMessage: String = "",
    onClearClick: () -> Unit,
    onEmailChangeRequest: (String) -> Unit
) {
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChangeRequest,
        modifier = modifier,
        label = {
            Text(
                text = "Email",
                color = MaterialTheme.colorScheme.outline
            )
        },
        trailingIcon = {
            if (email.isNotEmpty())
                IconButton(onClick = { onClearClick() }) {
                    // Shown only while the email is non-empty, so there is never a clear button on
                    // an empty field.
                    Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                }
        },
        supportingText = {
            if (isError) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Empty by default, so an error raised without a message shows the error
                    // styling but a blank supporting line.
                    Text(
                        text = errorMessage,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            errorTextColor = MaterialTheme.colorScheme.error
        )
    )
}

/**
 * The reveal flag is local to this composable, so it starts hidden and resets to hidden whenever
 * the field leaves composition.
 */
@Composable
fun PasswordField(
    modifier: Modifier = Modifier,
    value: String,
    isError: Boolean = false,
    enabled: Boolean = true,
    errorMessage: String = "",
    onValueChange: (String) -> Unit,
    supportingTextArrangement: Arrangement.Horizontal = Arrangement.End
) {
    // Toggled only by the trailing icon; the caller has no way to read or set it.
    var isPasswordRevealed by remember { mutableStateOf(false) }
    // derivedStateOf reads isPasswordRevealed, so the transformation is recomputed only when the
    // flag flips and a new masking transformation is built each time it is hidden again.
    val visualTransformation by remember {
        derivedStateOf {
            if (isPasswordRevealed) VisualTransformation.None else PasswordVisualTransformation()
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = {
            Text(
                text = "Password",
                color = MaterialTheme.colorScheme.outline
            )
        },
        trailingIcon = {
            IconButton(
                onClick = {
                    isPasswordRevealed = !isPasswordRevealed
                }
            ) {
                // The icon shows the action the next tap will take: VisibilityOff while the text
                // is revealed, Visibility while it is masked.
                Icon(
                    imageVector = if (isPasswordRevealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = null
                )
            }
        },
        supportingText = {
            if (isError) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = supportingTextArrangement,
                    verticalAlignment = Alignment.Top
                ) {
                    // The arrangement is the caller's choice here, unlike the other fields, which
                    // always align the message to the end.
                    Text(
                        text = errorMessage,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            errorTextColor = MaterialTheme.colorScheme.error
        )
    )
}


/**
 * The caller's value is the source of truth, but edits are filtered and capped before they reach
 * onPhoneChangeRequest, so the caller only ever receives digits and '+' characters.
 */
@Composable
fun PhoneField(
    modifier: Modifier = Modifier,
    value: String?,
    label: String,
    errorMessage: ErrorMessage? = null,
    keyboardOptions: KeyboardOptions,
    readOnly: Boolean = false,
    clearIconShow: Boolean = true,
    enabled: Boolean = true,
    onPhoneChangeRequest: (String) -> Unit
) {
    // Create a local TextFieldValue state to manage text and selection (cursor) position
    val textFieldValue = remember { mutableStateOf(TextFieldValue(value ?: "", TextRange((value ?: "").length))) }

    // Sync the `value` prop with the local `textFieldValue` state when `value` changes
    LaunchedEffect(value) {
        // Skipping the reset when the text already matches keeps the cursor where the user left
        // it; without this check, the caller echoing back each edit would move the cursor to the
        // end on every keystroke.
        if (value != textFieldValue.value.text) {
            // A null value becomes an empty text with the cursor at 0.
            textFieldValue.value = TextFieldValue(value ?: "", TextRange((value ?: "").length))
        }
    }


    // Worked example: typing "+55 (11) 98765-4321" filters to "+5511987654321", which is 14
    // characters and within the 19-character cap. "(11) 987654-32109" filters to "1198765432109",
    // 13 characters, which is cut to "11987654321". A selection past the new end is pulled back to
    // 11.
    OutlinedTextField(
        value = textFieldValue.value,
        onValueChange = { newValue ->
            // Keep only digits and '+'
            val rawText = newValue.text.filter { it.isDigit() || it == '+' }
            // If the input starts with '+', allow up to 19 characters, otherwise limit to 11
            val maxLength = if (rawText.startsWith("+")) 19 else 11

            // Truncate to the maximum length
            val limitedText = rawText.take(maxLength)

            // Adjust the selection (cursor) position to keep it within the bounds of the limited text
            val newSelection = newValue.selection.coerceIn(0, limitedText.length)

            // Update the local state with the modified text and selection position
            textFieldValue.value = TextFieldValue(limitedText, newSelection)

            // Call back to the parent with the cleaned phone number
            onPhoneChangeRequest(limitedText)
        },
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.outline
            )
        },
        trailingIcon = {
            if (!value.isNullOrBlank() && clearIconShow) {
                // Clearing only notifies the caller; the local text is emptied when the caller
                // passes back "" and the sync effect runs. The icon is driven by the caller's
                // value, not the local state.
                IconButton(onClick = { onPhoneChangeRequest("") }) {
                    Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        supportingText = {
            errorMessage?.let {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The field's display goes through PhoneVisualTransformation, while the stored
                    // and reported text stays the plain filtered string.
                    Text(
                        text = it.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        },
        isError = errorMessage != null,
        visualTransformation = PhoneVisualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true
    )
}


/**
 * The text is never edited here. Clicks, the edit icon and focus each ask the caller to open a
 * picker, and the caller supplies the formatted value.
 */
@Composable
fun DateTimeField(
    modifier: Modifier = Modifier,
    errorMessage: ErrorMessage? = null,
    label: String,
    value: String?,
    onDateChangeRequest: () -> Unit,
    onClearAction: (() -> Unit)? = null
) {
    // Debounce to prevent double launch of dialog
    val focusRequester = remember { FocusRequester() }
    // Built during composition without remember, so the LaunchedEffect keyed on it restarts its
    // collector whenever the instance changes.
    val clickEvent = MutableSharedFlow<Unit>()
    val coroutineScope = rememberCoroutineScope()
    // Each emission restarts a 100 ms timer, and onDateChangeRequest runs only once 100 ms pass
    // with no new emission. Three focus events 40 ms apart therefore lead to a single call.
    LaunchedEffect(clickEvent) {
        clickEvent.debounce(100).collect {
            onDateChangeRequest()
        }
    }

    // readOnly with an ignoring onValueChange, so the shown text changes only when the caller
    // passes a new value.
    OutlinedTextField(
        value = value ?: "",
        modifier = modifier
            .clickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onClick = {
                    onDateChangeRequest()
                }
            )
            .focusRequester(focusRequester)
            .onFocusEvent {
                // Gaining focus requests the picker and releases the focus again
                if ( it.isFocused ) {
                    // Runs in a coroutine because emit is a suspending call; freeFocus is called
                    // only after emit returns in the same coroutine.
                    coroutineScope.launch {
                        clickEvent.emit(Unit)
                        focusRequester.freeFocus()
                    }
                }
            },
        onValueChange = { },
        enabled = true,
        readOnly = true,
        label = {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.outline
            )
        },
        trailingIcon = {
            // The clear button is shown only when a clear action is given and there is a value
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The edit button is always shown and calls onDateChangeRequest directly, not
                // through the debounced flow.
                IconButton(
                    onClick = { onDateChangeRequest() },
                    modifier = Modifier.testTag("editDateTimeFieldIconTestTag")
                ) {
                    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
                }
                // A null or empty value hides the clear button even when a clear action is given.
                if (onClearAction != null && !value.isNullOrEmpty()) {
                    IconButton(
                        onClick = { onClearAction() },
                        modifier = Modifier.testTag("cleanDateTimeFieldIconTestTag")
                    ) {
                        Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                    }
                }
            }
        },
        supportingText = {
            errorMessage?.let {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Unlike the other fields, this message has no overflow setting, so text past
                    // two lines is cut without an ellipsis.
                    Text(
                        text = it.text,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        },
        isError = errorMessage != null,
        colors = OutlinedTextFieldDefaults.colors(
            disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
}

@Preview
@Composable
private fun EmailFieldPreview() {
    var input by remember { mutableStateOf("") }
    val errorRegex = remember {
        Regex("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")
    }

    MaterialTheme {
        // The error is shown only once something is typed and the text fails the regex, so an
        // empty field starts without an error.
        EmailField(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
            email = input,
            isError = input.isNotEmpty() && !errorRegex.matches(input),
            errorMessage = "Doesn't match email format",
            onClearClick = { input = "" },
            onEmailChangeRequest = { newEmail -> input = newEmail }
        )
    }
}

@Preview
@Composable
private fun PasswordFieldPreview() {
    var input by remember { mutableStateOf("") }

    MaterialTheme {
        // Flags any non-empty password shorter than 8 characters: "abc" is flagged, while "" and
        // "abcdefgh" are not.
        PasswordField(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
            value = input,
            isError = input.isNotEmpty() && input.length < 8,
            errorMessage = "Password must have at least 8 characters",
            onValueChange = { newPassword -> input = newPassword }
        )
    }
}

@Preview
@Composable
private fun PhoneFieldPreview() {
    MaterialTheme {
        // The callback ignores edits and value stays "", but typed text still appears because
        // PhoneField stores the filtered text in its own state and the sync effect keyed on ""
        // never reruns.
        PhoneField(
            value = "",
            label = "Phone",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            onPhoneChangeRequest = { }
        )
    }
}

@Preview
@Composable
private fun AgeFieldPreview() {
    MaterialTheme {
        // With value fixed at "" and an ignoring callback, this fully controlled field stays empty
        // no matter what is typed.
        CustomTextField(
            value = "",
            label = "Age",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            onValueChangeRequest = { }
        )
    }
}
