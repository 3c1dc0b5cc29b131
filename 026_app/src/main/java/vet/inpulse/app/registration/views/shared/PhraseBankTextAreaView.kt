/*
 * Renders a phrase-bank autocomplete text area. On mobile the inline field is shown disabled and a
 * tap opens a full-screen dialog for typing; on desktop it is edited in place. The inline and
 * dialog fields read the same `value` and write through the same `onValueChanged`, so the caller
 * owns the text and the dialog holds no copy of it. With `markdownEnabled`, each field is wrapped
 * in a bordered markdown scaffold with the label above it. Dialog focus is requested only after
 * the dialog's field reports placement, through the `dialogPlaced` flag that a `LaunchedEffect`
 * consumes.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import vet.inpulse.app.analysis.ecg.views.utils.PhraseBankInlineAutoCompleteTextField
import vet.inpulse.app.analysis.ecg.views.utils.markdown.MarkdownEditorScaffold
import vet.inpulse.app.analysis.ecg.views.utils.markdown.rememberMarkdownEditController
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * A null `trailingIcon` becomes an empty lambda before it reaches either field. `maxLines` and the
 * colors apply to both the inline and the dialog field.
 */
@Composable
fun PhraseBankTextAreaView(
    modifier: Modifier,
    matchPhrases: List<PhraseBankItem.V2>,
    label: String,
    value: String,
    textFieldColors: TextFieldColors,
    onValueChanged: (String) -> Unit,
    trailingIcon: @Composable (() -> Unit)? = {},
    maxLines: Int = 5,
    markdownEnabled: Boolean = false
) {
    // `remember` is keyed on `value`, so the derived state is rebuilt on every text change.
    // Whitespace-only text such as "  " counts as blank and marks the field as an error.
    val isError by remember(value) { derivedStateOf { value.isBlank() } }

    // Mobile: tapping the inline field opens a full-screen dialog for typing.
    // Desktop: the field is edited inline.
    val isMobile = NativePlatform.current !is KotlinPlatform.Desktop
    // This one flag drives both the click handler and `enabled` on the inline field. On desktop a
    // click sets `showFullScreen` to false, so the dialog never opens there.
    val openInDialog = isMobile
    // Only the inline field's click sets this to true, and only on mobile. `close` is the only
    // thing that sets it back to false.
    var showFullScreen by remember { mutableStateOf(false) }

    // The same requester survives recompositions, but only the dialog's field attaches it.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // The dialog field's `onPlaced` sets this to true, and the effect below sets it back to false.
    // The flag therefore acts as a one-shot signal each time the dialog field is placed.
    var dialogPlaced by remember { mutableStateOf(false) }

    // Shared close handler for the dialog.
    val close: () -> Unit = remember(focusManager) {
        {
            // Close the dialog
            showFullScreen = false
            // Drop focus from the field
            focusManager.clearFocus()
        }
    }

    // Request focus after the dialog content is placed so the TextField is initialised.
    LaunchedEffect(dialogPlaced) {
        // The effect is keyed on the flag, so each change from false to true re-runs it. Setting
        // it back to false re-runs the effect once more, but the check skips that run.
        if (dialogPlaced) {
            // Focus is requested here, after placement, because requesting it before the field is
            // attached to the dialog's layout would find no focus target.
            focusRequester.requestFocus()
            dialogPlaced = false
        }
    }

    // Disabled-state colors: warning color when blank, otherwise the unfocused ones
    val colors = if (value.isBlank()) {
        // On mobile the inline field is disabled, so the `disabled*` slots are the colors the user
        // actually sees. A blank value paints the indicator, icon, label and text in the theme's
        // warning color.
        with(warningColorsStyle.current.warning) {
            textFieldColors.copy(
                disabledIndicatorColor = this,
                disabledTrailingIconColor = this,
                disabledLabelColor = this,
                disabledTextColor = this,
            )
        }
    } else {
        // A non-blank value makes the disabled slots copy the unfocused ones, so the read-only
        // mobile field looks like an idle editable field.
        textFieldColors.copy(
            disabledIndicatorColor = textFieldColors.unfocusedIndicatorColor,
            disabledTrailingIconColor = textFieldColors.unfocusedTrailingIconColor,
            disabledLabelColor = textFieldColors.unfocusedLabelColor,
            disabledTextColor = textFieldColors.unfocusedTextColor
        )
    }

    // When markdown is enabled, hide the inner TextField's own underline so the
    // bordered scaffold is the only visual indicator. Container and indicator
    // colors become Transparent; the scaffold provides the frame.
    val markdownColors = if (!markdownEnabled) colors else {
        // This copies from `colors` rather than `textFieldColors`, so the warning or unfocused
        // label and text colors chosen above survive. Only the container and indicator colors are
        // cleared.
        colors.copy(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            errorContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            errorIndicatorColor = Color.Transparent
        )
    }

    // These are used for the label color and the scaffold border, both inline and in the dialog.
    val warningColor = warningColorsStyle.current.warning
    val outlineColor = MaterialTheme.colorScheme.outline

    // Controller for the inline markdown editor.
    val inlineController = rememberMarkdownEditController()

    // Slot lambda for the inline text field, used directly or inside the markdown scaffold.
    val inlineField: @Composable (Modifier) -> Unit = { fieldModifier ->
        val source = remember { MutableInteractionSource() }
        PhraseBankInlineAutoCompleteTextField(
            modifier = fieldModifier
                .clickable(
                    interactionSource = source,
                    indication = null,
                    // On mobile: tap → open full-screen dialog for typing.
                    // On desktop: the dialog stays closed.
                    onClick = remember(openInDialog) { { showFullScreen = openInDialog } }
                ),
            value = value,
            matchPhrases = matchPhrases,
            // In markdown mode the scaffold shows the label above the frame.
            label = if (markdownEnabled) "" else label,
            isError = isError,
            maxLines = maxLines,
            singleLine = false,
            textFieldColors = markdownColors,
            trailingIcon = trailingIcon ?: {},
            onValueChange = onValueChanged,
            // On mobile the inline field only opens the full-screen editor.
            enabled = !openInDialog,
        )
    }

    // In markdown mode the label moves out of the field and into a `Text` above the scaffold.
    if (markdownEnabled) {
        // Bordered scaffold with the label above it.
        Column(modifier = modifier) {
            // The label turns to the warning color when the value is blank, matching the border
            // below.
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = if (isError) warningColor else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            )
            // `weight(1f)` lets the scaffold take the Column's height left over after the label.
            // The inline field is handed in as the scaffold's write slot.
            MarkdownEditorScaffold(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                value = value,
                controller = inlineController,
                borderColor = if (isError) warningColor else outlineColor,
                writeSlot = inlineField,
            )
        }
    } else {
        // Without markdown, the caller's modifier goes straight onto the field.
        inlineField(modifier)
    }

    // Full-screen dialog
    if (showFullScreen) {
        // `usePlatformDefaultWidth = false` lets the content fill the whole screen. A dismiss
        // request runs the same `close` as the check button, so both paths hide the dialog and
        // clear focus.
        Dialog(
            onDismissRequest = close,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // Separate controller for the fullscreen editor.
            val fullscreenController = rememberMarkdownEditController()

            // The dialog field keeps its default `enabled` state and uses the raw
            // `textFieldColors`, without the disabled-slot overrides meant for the read-only
            // inline field. `onPlaced` drives the focus request, and the shared `focusRequester`
            // is attached here.
            val fullscreenField: @Composable (Modifier) -> Unit = { fieldModifier ->
                PhraseBankInlineAutoCompleteTextField(
                    modifier = fieldModifier
                        .onPlaced { dialogPlaced = true }
                        .focusRequester(focusRequester),
                    value = value,
                    matchPhrases = matchPhrases,
                    label = if (markdownEnabled) "" else label,
                    isError = isError,
                    maxLines = maxLines,
                    singleLine = false,
                    textFieldColors = if (!markdownEnabled) textFieldColors else {
                        // This applies the same transparency as `markdownColors`, but on top of
                        // the caller's colors, so the scaffold border stays the only frame.
                        textFieldColors.copy(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            errorContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                            errorIndicatorColor = Color.Transparent
                        )
                    },
                    trailingIcon = trailingIcon ?: {},
                    onValueChange = onValueChanged,
                )
            }

            // `imePadding` keeps the editor and the button above the on-screen keyboard. The
            // editor takes the row's free width and the check button sits beside it, centred
            // vertically.
            Row(
                modifier = Modifier
                    .background(color = MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp)
                    .fillMaxSize()
                    .imePadding(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (markdownEnabled) {
                    // `fillMaxHeight` plus `weight(1f)` gives the label and scaffold the full
                    // height and all width not used by the button.
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelLarge,
                            color = if (isError) warningColor else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                        )
                        // The dialog uses its own controller, so its markdown editing state is
                        // kept apart from the inline scaffold's.
                        MarkdownEditorScaffold(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            value = value,
                            controller = fullscreenController,
                            borderColor = if (isError) warningColor else outlineColor,
                            writeSlot = fullscreenField,
                        )
                    }
                } else {
                    // Without markdown, the field itself takes the row's free width and full
                    // height.
                    fullscreenField(
                        Modifier
                            .fillMaxHeight()
                            .weight(1f)
                    )
                }
                // Closing commits nothing extra, because every edit has already gone to
                // `onValueChanged` as it was typed. The button only hides the dialog and clears
                // focus.
                IconButton(
                    onClick = close,
                    colors = IconButtonDefaults.iconButtonColors().copy(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
            }
        }
    }
}
