/*
 * Registration-form text fields built on Material 3 OutlinedTextField, plus previews that render
 * them with local state. Each field shows the value its caller passes in and reports edits through
 * callbacks, so the caller owns the text. Only the password reveal flag and the phone field's
 * text-and-cursor state are kept inside the composable. Errors come either from a nullable
 * ErrorMessage or from an isError flag. Either one turns on the error outline and an end-aligned
 * supporting text of at most two lines.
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

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.shared.utils.ErrorMessage

/**
 * @param errorMessage An [ErrorMessage] shown below the field.
 * Pass null for no error message.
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
    onValueChangeRequest: (newInput: String) -> Unit,
) {
    // Any non-null ErrorMessage counts as an error, even one whose text is empty, and it drives
    // both the error outline and the supporting row.
    val shouldShowError = errorMessage != null
    // The field only ever displays `value`, so typing has no visible effect unless the caller
    // feeds the new string back in. The clear icon sends "" through the same change callback
    // rather than a separate handler.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChangeRequest,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(text = label, color = MaterialTheme.colorScheme.outline) },
        trailingIcon = {
            if (value.isNotEmpty() && clearIconShow) IconButton(onClick = { onValueChangeRequest("") }) {
            }
        },
        supportingText = {
            if (shouldShowError) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Long messages are cut to two lines with an ellipsis, and labelMedium keeps them
                // smaller than the label.
                Text(
                    text = errorMessage?.text ?: "",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        isError = shouldShowError,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        colors = colors
    )
}

/**
 * isError and errorMessage are independent: the message appears only while isError is true, and a
 * null message with isError true shows an empty supporting line.
 */
@Composable
fun EmailField(
    modifier: Modifier = Modifier,
    email: String,
    isError: Boolean = false,
    errorMessage: String? = "",
    onClearClick: () -> Unit,
    onEmailChangeRequest: (newValue: String) -> Unit,
) {
    // Clearing goes through onClearClick, not onEmailChangeRequest, so the caller must reset its
    // own email state there.
    OutlinedTextField(
        value = email,
        modifier = modifier,
        onValueChange = { onEmailChangeRequest(it) },
        label = {
        },
        trailingIcon = {
            if (email.isNotEmpty()) {
                // Shown only while the email is non-empty, so an empty field has no trailing icon.
                IconButton(onClick = { onClearClick() }) {
                }
            }
        },
        supportingText = {
            if (isError) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = errorMessage ?: "",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        colors = OutlinedTextFieldDefaults.colors(
            errorTextColor = MaterialTheme.colorScheme.error,
        ),
        singleLine = true
    )
}

/**
 * The reveal toggle is the only state this field keeps, and the typed text still belongs to the
 * caller.
 */
@Composable
fun PasswordField(
    modifier: Modifier = Modifier,
    value: String,
    isError: Boolean = false,
    enabled: Boolean = true,
    errorMessage: String? = "",
    onValueChange: (newValue: String) -> Unit,
    supportingTextArrangement: Arrangement.Horizontal = Arrangement.End,
) {
    // The reveal flag is remembered per composition, so the field starts masked again whenever it
    // re-enters composition.
    var isPasswordRevealed by remember { mutableStateOf(false) }
    // derivedStateOf recomputes only when isPasswordRevealed changes, so recompositions caused by
    // typing reuse the same transformation.
    val visualTransformation by remember {
        derivedStateOf {
            if (isPasswordRevealed) VisualTransformation.None
            else PasswordVisualTransformation()
        }
    }
    // ImeAction.Done puts a Done key on the keyboard, and singleLine keeps Enter from inserting a
    // newline.
    OutlinedTextField(
        value = value,
        modifier = modifier,
        onValueChange = onValueChange,
        enabled = enabled,
        label = {
        },
        trailingIcon = {
            IconButton(onClick = { isPasswordRevealed = !isPasswordRevealed }) {
                // The icon and its description follow the flag: while revealed it shows Visibility
                // with the hide description, while masked VisibilityOff with the show description.
                Icon(
                    imageVector = if (isPasswordRevealed) Icons.Filled.Visibility
                    else Icons.Filled.VisibilityOff,
                    contentDescription = if (isPasswordRevealed) stringResource(Res.string.hide_password_icon_description)
                    else stringResource(Res.string.show_password_icon_description)
                )
            }
        },
        supportingText = {
            if (isError) {
                // The caller chooses the alignment of the error text, which defaults to the end
                // like the other fields.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = supportingTextArrangement,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = errorMessage ?: "",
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
            imeAction = ImeAction.Done,
        ),
        colors = OutlinedTextFieldDefaults.colors(
            errorTextColor = MaterialTheme.colorScheme.error,
        ),
        singleLine = true
    )
}

/**
 * The field keeps its own TextFieldValue so the cursor and selection survive edits, while the
 * caller receives only the filtered string.
 */
@Composable
fun PhoneField(
    modifier: Modifier = Modifier,
    value: String?,
    label: String,
    keyboardOptions: KeyboardOptions,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    onPhoneChangeRequest: (newInput: String?) -> Unit,
    onClearClick: () -> Unit
) {
    // remember has no key, so `value` seeds this state only on first composition, and later
    // outside changes arrive through the LaunchedEffect below.
    val textFieldValue = remember {
        mutableStateOf(
            TextFieldValue(
                text = value ?: "",
                selection = TextRange(value?.length ?: 0)
            )
        )
    }
    // Each new value from the caller that differs from the shown text replaces the local state and
    // moves the cursor to the end, so an external change overrides whatever the user had selected.
    LaunchedEffect(value) {
        val safeText = value ?: ""
        // Comparing with the shown text stops the user's own edit, echoed back by the caller, from
        // jumping the cursor to the end. Typing "12" calls back with "12"; when "12" returns as
        // `value`, the texts match and nothing is replaced.
        if (safeText != textFieldValue.value.text) {
            textFieldValue.value = TextFieldValue(
                text = safeText, selection = TextRange(safeText.length)
            )
        }
    }
    // Only digits and '+' survive, so pasting "(11) 98-7" stores and reports "11987".
    // PhoneVisualTransformation changes only what is drawn, not that stored text.
    OutlinedTextField(
        value = textFieldValue.value,
        onValueChange = { newTextFieldValue ->
            val filteredText = newTextFieldValue.text.filter { it.isDigit() || it == '+' }

            // keep the cursor position of the edit
            textFieldValue.value = TextFieldValue(
                text = filteredText,
                selection = newTextFieldValue.selection
            )

            onPhoneChangeRequest(filteredText)
        },
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(text = label, color = MaterialTheme.colorScheme.outline) },
        trailingIcon = {
            if (!value.isNullOrBlank()) {
                // Visibility depends on the caller's `value`, not the local text, and onClearClick
                // must reset that value for the LaunchedEffect to empty the field.
                IconButton(onClick = { onClearClick() }) {
                }
            }
        },
        supportingText = {
        },
        isError = false,
        visualTransformation = PhoneVisualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}

/**
 * A read-only field that never edits text itself: a tap, gaining focus, or the edit icon all call
 * onDateChangeRequest so the caller can open its own picker and pass the result back as `value`.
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
    val focusRequester = remember { FocusRequester() }
    val enterOnFocus = MutableSharedFlow<Unit>()
    val shouldShowError = (errorMessage != null)
    val coroutineScope = rememberCoroutineScope()
    // The collector is keyed on the flow instance and debounced by 100 ms, so focus emissions
    // arriving less than 100 ms apart lead to a single onDateChangeRequest.
    LaunchedEffect(enterOnFocus) {
        enterOnFocus.debounce(100).collect {
            onDateChangeRequest()
        }
    }
    val textValue = value ?: ""
    val colorDisabledFieldState = MaterialTheme.colorScheme.onSurfaceVariant
    // The clickable has no indication, so a tap shows no ripple and calls onDateChangeRequest
    // directly, separate from the debounced focus path.
    OutlinedTextField(value = textValue,
        modifier = modifier
            .clickable(interactionSource = MutableInteractionSource(),
                indication = null,
                onClick = onDateChangeRequest)
            .focusRequester(focusRequester)
            .onFocusEvent { focusState ->
                if (focusState.isFocused) {
                    // emit runs in the remembered scope because onFocusEvent is not a suspend
                    // context, and freeFocus is called only after the emit returns.
                    coroutineScope.launch {
                        enterOnFocus.emit(Unit)
                        focusRequester.freeFocus()
                    }
                }
            },
        onValueChange = {},
        label = { Text(text = label, color = MaterialTheme.colorScheme.outline) },
        readOnly = true,
        enabled = true,
        supportingText = {
            if (shouldShowError) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Unlike the other fields this text sets no overflow, so text past two lines uses
                // the default overflow.
                Text(
                    text = errorMessage?.text ?: "",
                    maxLines = 2,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        },
        trailingIcon = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The test tag lets UI tests find the edit icon, which calls the same
                // onDateChangeRequest as tapping the field.
                IconButton(
                    modifier = Modifier.testTag("editDateTimeFieldIconTestTag"),
                    onClick = onDateChangeRequest
                ) {
                }
                // The clear icon appears only when a clear action is supplied and a value is
                // present, so a null or empty value hides it.
                if (onClearAction != null && !value.isNullOrEmpty()) IconButton(
                    onClick = onClearAction,
                    modifier = Modifier.testTag("cleanDateTimeFieldIconTestTag")
                ) {
                }
            }
        },
        isError = shouldShowError,
        singleLine = false,
        colors = OutlinedTextFieldDefaults.colors(
            disabledLabelColor = colorDisabledFieldState,
            disabledTextColor = colorDisabledFieldState,
            disabledBorderColor = colorDisabledFieldState,
        )
    )
}

/**
 * The preview holds the email in local state so typing, clearing and validation can be tried
 * interactively.
 */
@Preview
@Composable
fun EmailFieldPreview() {
    var input by remember { mutableStateOf("") }
    val emailRegex = remember { Regex("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+") }
    MaterialTheme {
        EmailField(modifier = Modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth(),
            email = input,
            isError = input.isNotEmpty() && !emailRegex.matches(input),
            errorMessage = "Doesn't match email format",
            onClearClick = { input = "" },
            onEmailChangeRequest = { input = it })
    }
}

/**
 * The password preview likewise keeps the typed text in local state.
 */
@Preview
@Composable
fun PasswordFieldPreview() {
    var input by remember { mutableStateOf("") }
    MaterialTheme {
        PasswordField(modifier = Modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth(),
            value = input,
            isError = input.isNotEmpty() && input.length < 8,
            errorMessage = "Password must have at least 8 characters",
            onValueChange = { input = it })
    }
}

/**
 * This preview renders CustomTextField with the phone keyboard, not PhoneField, so no digit
 * filtering or phone formatting applies.
 */
@Preview
@Composable
fun PhoneFieldPreview() {
    MaterialTheme {
        // The value is fixed to "" and the callback does nothing, so typed input never appears.
        CustomTextField(
            value = "",
            label = "Phone",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            onValueChangeRequest = {}
        )
    }
}

/**
 * Same setup as the phone preview but with the numeric keyboard type.
 */
@Preview
@Composable
fun AgeFieldPreview() {
    MaterialTheme {
        // With the value fixed to "" and a no-op callback, this preview shows only the label and
        // the empty outline.
        CustomTextField(
            value = "",
            label = "Age",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            onValueChangeRequest = {}
        )
    }
}
