/*
 * Renders a multi-line phrase-bank text field that flags a blank value as an error and, on phones
 * in landscape, moves editing into a full-screen dialog. Platform, tablet and orientation checks
 * feed openInDialog, and tapping the inline field copies that flag into showFullScreen. The dialog
 * holds a second field bound to the same value and onValueChanged, so every edit goes through the
 * caller's state. Focus moves to the dialog field only after it is placed, and closing the dialog
 * clears focus.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import vet.inpulse.app.analysis.ecg.views.utils.PhraseBankInlineAutoCompleteTextField
import vet.inpulse.app.shared.utils.isTablet
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

@Composable
fun PhraseBankTextAreaView(
    modifier: Modifier,
    matchPhrases: List<PhraseBankItem>,
    label: String,
    value: String,
    textFieldColors: TextFieldColors,
    onValueChanged: (value: String) -> Unit,
    trailingIcon: @Composable () -> Unit = {},
    maxLines: Int = 5,
) {
    // Whitespace-only text such as "  " counts as blank, so isError is true for it.
    val isError by remember(value) {
        derivedStateOf { value.isBlank() }
    }
    // Any platform other than Desktop counts as mobile, so desktop never opens the dialog.
    val isMobile = NativePlatform.current !is KotlinPlatform.Desktop
    val isTablet = isTablet()
    val orientation by rememberScreenOrientation()
    // Phones in landscape edit the text in a full-screen dialog
    val openInDialog by remember(orientation, isMobile, isTablet) {
        derivedStateOf { orientation == ScreenOrientation.LANDSCAPE && isMobile && !isTablet }
    }
    // Only the tap handler and closeFullScreen change this flag; it starts hidden.
    var showFullScreen by remember { mutableStateOf(false) }

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // The dialog field's onPlaced sets this and the effect below resets it, so it acts as the
    // trigger key that ties focus to placement.
    var dialogContentPlaced by remember { mutableStateOf(false) }

    // Dismissing the dialog and pressing the check button both use this, so both hide the dialog
    // and drop focus.
    val closeFullScreen = remember(focusManager) {
        {
            showFullScreen = false
            focusManager.clearFocus()
        }
    }

    // Focus the dialog's text field once it has been placed
    LaunchedEffect(dialogContentPlaced) {
        // Resetting to false lets the key change again on the next placement. If it stayed true,
        // reopening the dialog would not restart the effect and the field would get no focus.
        if(dialogContentPlaced) {
            focusRequester.requestFocus()
            dialogContentPlaced = false
        }
    }

    // Only the disabled colour slots are replaced. A blank value maps them to the theme's warning
    // colour, and any other value maps them to the matching unfocused colours of the supplied
    // palette.
    val colors =
        if(value.isBlank())
            with(warningColorsStyle.current) {
                textFieldColors.copy(
                    disabledTextColor = warning,
                    disabledIndicatorColor = warning,
                    disabledTrailingIconColor = warning,
                    disabledLabelColor = warning
                )
            }
        else
            textFieldColors.copy(
                disabledTextColor = textFieldColors.unfocusedTextColor,
                disabledIndicatorColor = textFieldColors.unfocusedIndicatorColor,
                disabledTrailingIconColor = textFieldColors.unfocusedTrailingIconColor,
                disabledLabelColor = textFieldColors.unfocusedLabelColor
            )
    // The inline field turns off keepFocusAfterConfirmation when editing happens in the dialog.
    PhraseBankInlineAutoCompleteTextField(
        modifier
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // The flag is set to openInDialog, so a tap on a tablet or in portrait leaves it
                // false and no dialog opens.
                showFullScreen = openInDialog
            },
        value = value,
        matchPhrases = matchPhrases,
        label = label,
        isError = isError,
        maxLines = maxLines,
        singleLine = false,
        colors = colors,
        trailingIcon = trailingIcon,
        onValueChanged = onValueChanged,
        keepFocusAfterConfirmation = !openInDialog,
    )
    if(showFullScreen) {
        // usePlatformDefaultWidth = false lets the content span the full screen width.
        Dialog(
            onDismissRequest = closeFullScreen,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // imePadding keeps the row above the on-screen keyboard, and weight(1f) gives the
            // field all the width beside the button.
            Row(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp)
                    .fillMaxSize()
                    .imePadding(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This field uses the unmodified textFieldColors rather than the disabled-slot
                // overrides.
                PhraseBankInlineAutoCompleteTextField(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .onPlaced {
                            dialogContentPlaced = true
                        }
                        .focusRequester(focusRequester),
                    value = value,
                    matchPhrases = matchPhrases,
                    label = label,
                    isError = isError,
                    maxLines = maxLines,
                    singleLine = false,
                    colors = textFieldColors,
                    trailingIcon = trailingIcon,
                    onValueChanged = onValueChanged,
                    showExtendedPopup = true
                )
                // The button only closes the dialog, since edits already reached the caller
                // through onValueChanged.
                Button(onClick = closeFullScreen) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null
                    )
                }
            }
        }
    }
}
