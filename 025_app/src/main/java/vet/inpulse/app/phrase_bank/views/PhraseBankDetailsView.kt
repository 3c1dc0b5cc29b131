/*
 * Renders the form for editing one phrase: a row of label chips, a tag field and a multi-line
 * phrase text field, all in a vertically scrolling column with a separate scrollbar on top. The
 * view keeps no editing state of its own: the caller passes in the current phrase, tag, selected
 * labels and validation flags, and every edit is reported back through the change callbacks for
 * the caller to store and pass in again. The only state held here is the scroll position, which
 * the column and the scrollbar share.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.layout.size
import zalnenex.app.generated.resources.phrase_tag
import zalnenex.app.generated.resources.phrase_tag_already_exist
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.label_text
import zalnenex.app.generated.resources.phrase_no_label_selected
import zalnenex.app.generated.resources.phrase_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailValidationState
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.phraseBank.PhraseLabel

@Composable
fun PhraseBankDetailsView(
    modifier: Modifier = Modifier,
    phrase: String,
    phraseTag: String,
    phraseLabels: List<PhraseLabel>,
    validationState: PhraseBankDetailValidationState,
    onPhraseChanged: (String) -> Unit,
    onPhraseTagChanged: (String) -> Unit,
    onPhraseLabelsChanged: (List<PhraseLabel>) -> Unit
) {
    // One scroll state drives both the column's scrolling and the scrollbar adapter below, so the
    // two stay in step.
    val scrollState: ScrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    // A Box is used so the scrollbar can be layered over the column's right edge instead of taking
    // its own space in the layout.
    Box(
        modifier = modifier
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Labels
            Text(
                stringResource(Res.string.label_text),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip is built for every enum entry, in declaration order, so the chip order
                // never depends on the order of the selected list.
                PhraseLabel.entries.forEach { label ->
                    val isSelected: Boolean = label in phraseLabels
                    val base = labelColor(label)
                    // Clicking sends a new list instead of changing the old one: with phraseLabels
                    // = [A], tapping B sends [A, B] and tapping A sends []. Because plus appends,
                    // the list the caller gets back keeps the order in which labels were clicked.
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            if (isSelected) onPhraseLabelsChanged((phraseLabels - label))
                            else onPhraseLabelsChanged(phraseLabels + label)
                        },
                        label = {
                            Text(
                                text = displayPhraseLabelName(label),
                                style = MaterialTheme.typography.labelMedium
                            )
                        },
                        leadingIcon = if (isSelected) {
                            {
                                // The check icon is supplied only for selected chips, since
                                // leadingIcon is null otherwise.
                                filterChipSelectedIcon()
                            }
                        } else null,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = base,
                            selectedLabelColor = Color.White,
                            selectedLeadingIconColor = Color.White,
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = isSelected,
                            borderColor = base,
                            selectedBorderColor = base
                        )
                    )
                }
            }
            // The view does not check the labels itself; the error line appears only when the
            // caller's validation state sets this flag.
            if (validationState.labelsAreEmpty) {
                Text(
                    stringResource(Res.string.phrase_no_label_selected),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Phrase tag input (half width)
            OutlinedTextField(
                value = phraseTag,
                onValueChange = onPhraseTagChanged,
                modifier = Modifier.fillMaxWidth(0.5f),
                label = { phraseTagLabel() },
                supportingText = if (validationState.tagAlreadyExists) {
                    { tagAlreadyExistsSupportingText() }
                } else null,
                isError = validationState.tagAlreadyExists,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )

            // Phrase text input (200dp height)
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                value = phrase,
                label = stringResource(Res.string.phrase_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                maxLines = 10,
                false,
                onValueChangeRequest = onPhraseChanged
            )
        }

        // The scrollbar reads the same scroll state through the adapter, so dragging or scrolling
        // either one moves the other.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd), isVertical = true
        )
    }
}

/**
 * Draws the check mark shown inside a selected label chip, sized to the chip's standard icon size.
 */
@Composable
private fun filterChipSelectedIcon() {
    // The description is null because the chip's selected state already conveys selection; the
    // icon is decorative.
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize)
    )
}

/**
 * Label slot for the tag field, kept as a separate composable so it can be passed as the field's
 * label lambda.
 */
@Composable
private fun phraseTagLabel() {
    Text(text = stringResource(Res.string.phrase_tag))
}

/**
 * Supporting text shown under the tag field only when the caller reports that the tag already
 * exists; it uses the theme's error color, matching the field's error state.
 */
@Composable
private fun tagAlreadyExistsSupportingText() {
    Text(
        text = stringResource(Res.string.phrase_tag_already_exist),
        color = MaterialTheme.colorScheme.error
    )
}
