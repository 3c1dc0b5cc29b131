/*
 * Builds the outlined text inputs for the registration screens on top of Material 3
 * OutlinedTextField, each adding its own trailing icons, error line and input rules. The fields
 * are controlled: they show only the text the caller passes in, and every edit or clear goes out
 * through a callback that the caller must answer by passing the new value back. The phone field is
 * the one exception. It keeps its own TextFieldValue so the cursor survives its digit filtering,
 * and it re-syncs that state when the outer value changes. The date field is never typed into;
 * taps and focus hand control to a caller callback that is expected to open a picker. The preview
 * functions wire each field to local state or fixed values.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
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
import androidx.compose.runtime.rememberUpdatedState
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
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hide_password_icon_description
import zalnenex.app.generated.resources.show_password_icon_description
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.utils.ErrorMessage

/**
 * A Composable function that displays a custom OutlinedTextField with optional trailing icon and supporting text.
 *
 * @param modifier Modifier to be applied to the text field
 * @param value The current text value of the text field
 * @param label The label to be displayed above the text field
 * @param keyboardOptions The keyboard options to apply to the text field
 * @param maxLines The maximum number of lines to display
 * @param singleLine Whether the text field should be a single line or not
 * @param errorMessage The error message to display at the bottom of the text field. If null, no error message is displayed
 * @param clearIconShow Whether a clear icon is shown while the text field is not empty
 * @param colors The colors to apply to the text field decoration container
 * @param visualTransformation The visual transformation to apply to the text field
 * @param onValueChangeRequest A callback that is invoked when the text field value changes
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
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isLoading: Boolean = false,
    onValueChangeRequest: (String) -> Unit,
) {

    // Null means no error. This one flag both switches the error styling and decides whether a
    // supporting-text slot is passed at all.
    val isErrorMessageShow: Boolean = errorMessage != null

    // Typed text goes straight to onValueChangeRequest and reappears only once the caller passes
    // it back as value.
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
            if (isLoading) {
                // While loading, the spinner replaces the clear button even when text is present,
                // so clearing is not offered mid-load.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp),
                    strokeWidth = 2.dp
                )
            } else if (
                value.isNotEmpty() && clearIconShow
            ) {
                // Clearing is reported as a change to the empty string through the same callback
                // as typing, so the caller needs no separate clear handler.
                IconButton(
                    onClick = { onValueChangeRequest("") }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = null,
                        tint = LocalContentColor.current
                    )
                }
            }
        },
        supportingText = if (isErrorMessageShow) {
            // Passing null rather than a lambda that draws nothing leaves the supporting slot out
            // entirely when there is no error.
            @Composable {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // With softWrap off the message is not wrapped at the field width. A long
                    // message stays on one line and ends in an ellipsis, and only explicit line
                    // breaks can reach the second allowed line.
                    Text(
                        text = errorMessage.text,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        } else null,
        isError = isErrorMessageShow,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        colors = colors
    )
}

/**
 * Email text field composable.
 *
 * @param modifier - [Modifier] to be applied to the [EmailField].
 * @param email - email input. [String] value.
 * @param isError - error flag determines if the input is valid or not.
 * @param errorMessage - error message displayed when input fails validation rules.
 * @param onClearClick - callback invoked when clear icon is clicked.
 * @param onEmailChangeRequest - callback invoked when text input is changed.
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
    // Unlike CustomTextField, the clear button calls onClearClick instead of the change callback,
    // so the caller must empty email itself.
    OutlinedTextField(
        value = email,
        onValueChange = { onEmailChangeRequest(it) },
        modifier = modifier,
        label = {
            Text(text = "Email")
        },
        trailingIcon = {
            if (email.isNotEmpty()) {
                IconButton(onClick = { onClearClick() }) {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = "Clear text field icon"
                    )
                }
            }
        },
        supportingText = {
            if (isError) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The supporting lambda is always passed, so only isError decides whether this
                // text is drawn. With isError true and the default errorMessage, an empty row is
                // drawn.
                Text(
                    text = errorMessage,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            errorTextColor = MaterialTheme.colorScheme.error
        )
    )
}

/**
 * Password text field composable.
 *
 * @param modifier - [Modifier] to be applied to the [PasswordField].
 * @param enabled - whether the field accepts input.
 * @param value - password input. [String] value.
 * @param isError - error flag determines if the input is valid or not.
 * @param errorMessage - error message displayed when input fails validation rules.
 * @param onValueChange - callback invoked when text input is changed.
 * @param supportingTextArrangement - alignment of the error text.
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
    // Reveal state lives only in this composition. It starts hidden and goes back to hidden if the
    // field leaves the composition.
    var isPasswordRevealed by remember {
        mutableStateOf(false)
    }
    val visualTransformation by remember {
        // derivedStateOf recomputes only when the flag flips, so the same
        // PasswordVisualTransformation instance is kept across other recompositions.
        derivedStateOf {
            if (isPasswordRevealed) VisualTransformation.None
            else PasswordVisualTransformation()
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = {
            Text(text = "Password")
        },
        trailingIcon = {
            IconButton(
                onClick = { isPasswordRevealed = !isPasswordRevealed }
            ) {
                // The icon shows the current state (an open eye while revealed), while the
                // description below names the action a tap will take.
                val image = if (isPasswordRevealed) {
                    Icons.Filled.Visibility
                } else {
                    Icons.Filled.VisibilityOff
                }

                val description = if (isPasswordRevealed) stringResource(
                    Res.string.hide_password_icon_description
                )
                else stringResource(Res.string.show_password_icon_description)

                Icon(
                    imageVector = image,
                    contentDescription = description
                )
            }
        },
        supportingText = {
            if (isError) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = supportingTextArrangement,
                verticalAlignment = Alignment.Top
            ) {
                // Horizontal placement comes from supportingTextArrangement, which defaults to End
                // like the other fields.
                Text(
                    text = errorMessage,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            errorTextColor = MaterialTheme.colorScheme.error
        )
    )
}

/**
 * Phone input that keeps its own TextFieldValue so the cursor position survives the filtering in
 * onValueChange. Whenever the caller's value differs from the local text, the caller's value wins.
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

    val isErrorMessageShow: Boolean = errorMessage != null

    // remember has no key, so value is read here only on first composition, with the cursor placed
    // after the last character. Later outside changes arrive through the LaunchedEffect below.
    val textFieldValue = remember {
        val text = value.orEmpty()
        mutableStateOf(
            TextFieldValue(
                text = text,
                selection = TextRange(text.length)
            )
        )
    }

    // Keeps the local field state in sync when the value is changed from outside
    LaunchedEffect(key1 = value) {
        val text = value.orEmpty()
        // The comparison skips the echo of this field's own edits. Example: with the cursor after
        // "12" in "1234", typing 9 gives "12934" with the cursor at 3. The caller passes "12934"
        // back, the texts match, and the cursor stays at 3 instead of jumping to the end.
        if (text != textFieldValue.value.text) {
            textFieldValue.value = TextFieldValue(
                text = text,
                selection = TextRange(text.length)
            )
        }
    }

    OutlinedTextField(
        value = textFieldValue.value,
        onValueChange = { newValue ->
            val currentTextFieldText = newValue.text

            val filterValue = currentTextFieldText.filter {
                // Only digits and '+' survive, so spaces, dashes and brackets are dropped. A
                // leading '+' raises the cap from 11 to 19 characters. Example: pasting "+55 (11)
                // 98765-4321" gives "+5511987654321", 14 chars, which is under 19. "(11)
                // 98765-43210" gives "119876543210", 12 chars, which is cut to "11987654321". The
                // selection is then coerced into the shortened text.
                it.isDigit() || it == '+'
            }

            val maxLength = if (filterValue.startsWith("+")) 19 else 11

            val limitedValue = filterValue.take(maxLength)

            val newSelection = newValue.selection.coerceIn(0, limitedValue.length)

            val newTextFieldValue = TextFieldValue(
                text = limitedValue,
                selection = newSelection
            )

            textFieldValue.value = newTextFieldValue

            onPhoneChangeRequest(limitedValue)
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
                // Visibility is based on the caller's value, not the local text. A tap only sends
                // "" out, and the local state empties once the caller passes "" back and the
                // LaunchedEffect sees the difference.
                IconButton(
                    onClick = { onPhoneChangeRequest("") }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = null,
                        tint = LocalContentColor.current
                    )
                }
            }
        },
        supportingText = if (isErrorMessageShow) {
            @Composable {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = errorMessage.text,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        } else null,
        isError = isErrorMessageShow,
        visualTransformation = PhoneVisualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true
    )
}

/**
 * Read-only date display whose text is never edited in place. Tapping the field, tapping the
 * calendar icon and gaining focus all lead to onDateChangeRequest, so the caller can open a picker
 * and pass the chosen text back as value.
 */
@Composable
fun DateTimeField(
    modifier: Modifier = Modifier,
    errorMessage: ErrorMessage? = null,
    label: String,
    value: String?,
    onDateChangeRequest: () -> Unit,
    onClearAction: (() -> Unit)? = null,
) {
    val focusRequester = remember { FocusRequester() }
    // Created with no replay and no extra buffer, so emit suspends until the collector in the
    // LaunchedEffect takes the event.
    val enterOnFocus = remember { MutableSharedFlow<Unit>() }
    // The collector below runs for the life of the composition. Reading the callback through
    // rememberUpdatedState makes it call the latest lambda rather than the one captured at launch.
    val currentOnDateChangeRequest by rememberUpdatedState(onDateChangeRequest)
    val isErrorMessageShow: Boolean = errorMessage != null

    val scope = rememberCoroutineScope()

    // Keyed on the remembered flow, so this starts once. debounce(100) turns a burst of focus
    // events into one call: two events 40 ms apart give a single onDateChangeRequest 100 ms after
    // the second.
    LaunchedEffect(enterOnFocus) {
        enterOnFocus
            .debounce(100L)
            .collect { currentOnDateChangeRequest() }
    }

    // readOnly blocks typing and onValueChange ignores input, so the shown text changes only when
    // the caller supplies a new value.
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = { },
        modifier = modifier
            .clickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onClick = onDateChangeRequest
            )
            .focusRequester(focusRequester)
            .onFocusEvent { focusState ->
                if (focusState.isFocused) scope.launch {
                    // Each focus gain emits one event. After 300 ms, freeFocus is called on the
                    // requester attached to this field.
                    enterOnFocus.emit(Unit)
                    delay(300L)
                    focusRequester.freeFocus()
                }
            },
        enabled = true,
        readOnly = true,
        label = {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.outline
            )
        },
        trailingIcon = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The test tags let UI tests find the edit and clear buttons. The calendar button
                // is always present.
                IconButton(
                    modifier = Modifier.testTag("editDateTimeFieldIconTestTag"),
                    onClick = onDateChangeRequest
                ) {
                    Icon(
                        imageVector = Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        tint = LocalContentColor.current
                    )
                }
                // The clear button needs both a handler and some text; with onClearAction null,
                // the field never offers clearing.
                if (onClearAction != null && !value.isNullOrEmpty())  {
                    IconButton(
                        modifier = Modifier.testTag("cleanDateTimeFieldIconTestTag"),
                        onClick = onClearAction
                    ) {
                        Icon(
                            imageVector = Icons.Filled.HighlightOff,
                            contentDescription = null,
                            tint = LocalContentColor.current
                        )
                    }
                }
            }
        },
        supportingText = {
            if (isErrorMessageShow) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // No overflow is set here, unlike the other fields, so the Text default overflow
                // applies.
                Text(
                    text = errorMessage.text,
                    softWrap = false,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        },
        isError = isErrorMessageShow,
        singleLine = false,
        colors = OutlinedTextFieldDefaults.colors(
            disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
}

/**
 * Holds the text in local state and flags an error only for non-empty input that fails the
 * pattern, so an empty field starts without an error.
 */
@Preview
@Composable
fun EmailFieldPreview() {

    var input by remember {
        mutableStateOf("")
    }

    val emailRegex = remember {
        Regex("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")
    }

    MaterialTheme {
        EmailField(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(),
            email = input,
            isError = input.isNotEmpty() && !input.matches(emailRegex),
            errorMessage = "Doesn't match email format",
            onClearClick = { input = "" },
            onEmailChangeRequest = { newInput: String -> input = newInput }
        )
    }
}


/**
 * The error shows for 1 to 7 characters. Empty input and input of 8 or more characters show none.
 */
@Preview
@Composable
fun PasswordFieldPreview() {

    var input by remember { mutableStateOf("") }

    MaterialTheme {
        PasswordField(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(),
            value = input,
            isError = input.isNotEmpty() && input.length < 8,
            errorMessage = "Password must have at least 8 characters",
            onValueChange = { newInput -> input = newInput }
        )
    }
}

/**
 * A disabled field with a fixed number, no clear icon and an error message, so the error styling
 * can be seen. The callback ignores edits.
 */
@Preview
@Composable
fun PhoneFieldPreview() {

    MaterialTheme {
        PhoneField(
            value = "12345678",
            label = "Phone",
            onPhoneChangeRequest = {
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            readOnly = false,
            clearIconShow = false,
            enabled = false,
            errorMessage = ErrorMessage("Some error")
        )
    }
}

/**
 * Both callbacks are empty. Because value is non-empty and onClearAction is given, the clear icon
 * appears beside the calendar icon.
 */
@Preview
@Composable
fun AgeFieldPreview() {

    MaterialTheme {
        DateTimeField(
            value = "Tue, 12 Sep 2024",
            label = "Date:",
            onClearAction = {

            },
            onDateChangeRequest = {

            }
        )
    }
}
