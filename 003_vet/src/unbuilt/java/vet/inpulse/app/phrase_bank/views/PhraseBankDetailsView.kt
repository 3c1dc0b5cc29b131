/*
 * Renders the editor for one phrase-bank entry: a narrow outlined field for the tag above a taller
 * field for the phrase text. The composable keeps no state of its own. It shows the strings passed
 * in and reports each edit through the two callbacks, so the caller must pass the updated values
 * back in for typing to appear. Error colouring and messages for the tag come only from the given
 * validation state.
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
import zalnenex.app.generated.resources.phrase_tag_already_exist
import zalnenex.app.generated.resources.phrase_tag_is_invalid
import zalnenex.app.generated.resources.phrase_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailValidationState
import vet.inpulse.app.registration.views.shared.CustomTextField

/**
 * The modifier goes only to the outer Column, and the padding is chained after it, so any size the
 * caller sets includes that padding.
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
    // The tag field shows the tag exactly as given, and the raw text goes to onPhraseTagChanged.
    // A null tag shows as an empty field.
    val cleanPhraseTag = phraseTag
    // One flag drives both the icon tint and isError. For example, tagAlreadyExist false and
    // tagIsInvalid true still gives true, so the field turns red.
    val isTagInError = validationState.tagAlreadyExist || validationState.tagIsInvalid
    // Children are stacked left-aligned with 8 dp gaps, inside 16 dp horizontal and 8 dp vertical
    // padding.
    Column(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The width is fixed at 200 dp. The red asterisk always shows, whatever the validation
        // says. ImeAction.Next lets the keyboard move on to the phrase field.
        OutlinedTextField(
            value = cleanPhraseTag.orEmpty(),
            onValueChange = onPhraseTagChanged,
            modifier = Modifier
                .width(200.dp),
            label = {
                Text(text = "Tag")
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Label,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isTagInError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface
                )
            },
            trailingIcon = {
                Text(text = "*", color = MaterialTheme.colorScheme.error)
            },
            supportingText = {
                when {
                    // The when checks tagAlreadyExist first, so if both flags are true only the
                    // already-exists message shows. If neither flag is set, no supporting text is
                    // drawn.
                    validationState.tagAlreadyExist -> {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = stringResource(Res.string.phrase_tag_already_exist),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // This branch is reached only when the tag does not already exist but is
                    // invalid.
                    validationState.tagIsInvalid -> {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = stringResource(Res.string.phrase_tag_is_invalid),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            isError = isTagInError,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
        )
        // The phrase field fills the width at a fixed 180 dp height, with Int.MAX_VALUE passed as
        // minLines and the non-outlined style. It gets no error input, so nothing here flags a
        // problem with the phrase. ImeAction.Done marks it as the last field.
        CustomTextField(
            Modifier
                .height(180.dp)
                .fillMaxWidth(),
            value = phrase,
            label = stringResource(Res.string.phrase_text),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            minLines = Int.MAX_VALUE,
            isOutlinedStyle = false,
            onValueChange = onPhraseChanged
        )
    }
}
