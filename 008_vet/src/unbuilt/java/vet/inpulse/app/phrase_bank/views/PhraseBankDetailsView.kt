/*
 * Renders a stateless editor for one phrase and its optional tag: every value arrives as a
 * parameter and every edit leaves through a callback, so the caller must pass the updated text
 * back in for the fields to change. The two flags of PhraseBankDetailValidationState decide the
 * tag field's error outline, icon tint and supporting message. The tag field comes first with a
 * Next keyboard action, followed by the phrase field with Done.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.phrase_tag
import zalnenex.app.generated.resources.phrase_tag_already_exist
import zalnenex.app.generated.resources.phrase_tag_is_invalid
import zalnenex.app.generated.resources.phrase_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailValidationState
import vet.inpulse.app.registration.views.shared.CustomTextField

/**
 * Both callbacks receive the raw text on each keystroke, and nothing here trims, checks or stores
 * it, so any validation must happen upstream and come back through validationState.
 */
@Composable
fun PhraseBankDetailsView(
    modifier: Modifier = Modifier,
    phrase: String,
    phraseTag: String?,
    validationState: PhraseBankDetailValidationState,
    onPhraseChanged: (String) -> Unit,
    onPhraseTagChanged: (String) -> Unit,
) {
    // The field shows the tag exactly as given, and the raw text goes to onPhraseTagChanged.
    // A null tag shows as an empty field.
    val tag = phraseTag
    // The tag field is shown in error when it is either a duplicate or invalid
    val hasError = validationState.tagAlreadyExist || validationState.tagIsInvalid

    // The Column adds 16dp side and 8dp vertical padding and puts 8dp between the two fields, and
    // start alignment keeps the fixed-width tag field on the left instead of centred.
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The tag field is fixed at 200dp wide, while the phrase field below stretches to the full
        // width.
        OutlinedTextField(
            value = tag.orEmpty(),
            onValueChange = onPhraseTagChanged,
            modifier = Modifier.width(200.dp),
            label = {
                Text(text = stringResource(Res.string.phrase_tag))
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Label,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (hasError) {
                        // The icon uses the error colour together with the field's isError
                        // outline, so both show the same state.
                        MaterialTheme.colorScheme.error
                    } else {
                        // When neither flag is set, the icon uses the normal content colour.
                        MaterialTheme.colorScheme.onSurface
                    }
                )
            },
            trailingIcon = {
            },
            supportingText = {
                if (validationState.tagAlreadyExist) {
                    // The duplicate message wins: if tagAlreadyExist and tagIsInvalid are both
                    // true, only this text appears, because the invalid branch is an else-if.
                    Text(
                        text = stringResource(Res.string.phrase_tag_already_exist),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (validationState.tagIsInvalid) {
                    // Shown only when the tag is invalid but not a duplicate, and with both flags
                    // false the slot stays empty.
                    Text(
                        text = stringResource(Res.string.phrase_tag_is_invalid),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            isError = hasError,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
        )
        // The phrase area is fixed at 180dp tall and fills the width, and Done closes the keyboard
        // flow that Next started in the tag field.
        CustomTextField(
            modifier = Modifier
                .height(180.dp)
                .fillMaxWidth(),
            value = phrase,
            placeholderText = stringResource(Res.string.phrase_text),
            keyboardOption = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            minLines = Int.MAX_VALUE,
            isReadOnly = false,
            onValueChange = onPhraseChanged,
        )
    }
}
