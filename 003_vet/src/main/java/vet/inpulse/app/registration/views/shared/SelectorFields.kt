/*
 * Renders a read-only outlined text field that works as a selector: the caller holds the value,
 * and the field only asks the caller to change or clear it. Focus events are pushed into a shared
 * flow, debounced, and collected in a LaunchedEffect that calls the latest onChangeRequest. The
 * dropdown icon calls onChangeRequest directly. The clear icon appears only while there is a
 * value. A non-null error message both marks the field as in error and shows one right-aligned
 * line of supporting text.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.text.style.TextOverflow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.change_field_value_icon_description
import zalnenex.app.generated.resources.clear_text_field_icon_description

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.shared.utils.ErrorMessage

@Composable
fun SelectorField(
    modifier: Modifier = Modifier,
    value: String,
    errorMessage: ErrorMessage? = null,
    label: String,
    enabled: Boolean = true,
    onChangeRequest: () -> Unit,
    onClearAction: () -> Unit,
) {
    val isError = errorMessage != null

    // Remembered so the same requester stays attached across recompositions; it is used to free
    // focus after each focus event is emitted.
    val focusRequester = remember { FocusRequester() }
    // A default MutableSharedFlow has no replay and no buffer, so emit suspends until the
    // collector takes the value. That is why emission happens in a coroutine rather than in the
    // focus callback itself.
    val enterOnFocus = remember { MutableSharedFlow<Unit>() }
    // Tied to the composition, so pending emissions are cancelled when the field leaves it.
    val coroutineScope = rememberCoroutineScope()
    // The effect below outlives recompositions, so it reads the latest callback through this.
    val currentOnChangeRequest by rememberUpdatedState(onChangeRequest)

    // Focusing the read-only field requests a value change, debounced to ignore repeated focus events
    LaunchedEffect(enterOnFocus) {
        // Each event within 100 ms of the previous one restarts the wait. For example, focus
        // events at 0 ms and 60 ms produce one call at about 160 ms.
        enterOnFocus.debounce(100).collect {
            currentOnChangeRequest()
        }
    }

    OutlinedTextField(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusEvent {
                // onFocusEvent also fires when focus is lost; only gaining focus counts as a
                // change request.
                if (it.isFocused) {
                    coroutineScope.launch {
                        enterOnFocus.emit(Unit)
                        // Runs only after emit resumes, so the event has reached the collector
                        // before focus is freed.
                        focusRequester.freeFocus()
                    }
                }
            },
        value = value,
        onValueChange = {},
        enabled = enabled,
        readOnly = true,
        label = { Text(text = label, color = MaterialTheme.colorScheme.outline) },
        trailingIcon = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the arrow skips the focus flow, so it is not debounced.
                IconButton(onClick = onChangeRequest, enabled = enabled) {
                    Icon(
                        Icons.Filled.ArrowDropDown,
                        stringResource(Res.string.change_field_value_icon_description)
                    )
                }
                // An empty value hides the clear button, since there is nothing to clear.
                AnimatedVisibility(
                    visible = value.isNotEmpty(),
                ) {
                    IconButton(onClick = onClearAction, enabled = enabled) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = stringResource(Res.string.clear_text_field_icon_description),
                            tint = if (enabled) {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            } else {
                                MaterialTheme.colorScheme.outlineVariant
                            },
                        )
                    }
                }
            }
        },
        supportingText = {
            if (isError) {
                // Shown only when errorMessage is non-null; the text is end-aligned and cut to one
                // ellipsized line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = errorMessage.text,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
        isError = isError,
    )
}

@Preview
@Composable
fun SelectorFieldPreview() {
    MaterialTheme {
        // The value is non-empty and there is no error message, so the preview shows the clear
        // icon and no supporting text.
        SelectorField(
            value = "Value",
            label = "Label",
            onChangeRequest = {},
            onClearAction = {},
        )
    }
}
