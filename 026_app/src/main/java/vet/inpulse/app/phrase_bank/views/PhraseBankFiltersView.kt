/*
 * Renders a stateless label filter for the phrase bank: a header row whose caption reflects
 * whether any filter is active, and a row of one toggle chip per PhraseLabel value. The caller
 * owns the selection and passes it in as selectedLabels. Every chip tap goes out through
 * onToggleLabel, and the clear button goes out through onClearFilters, so the chips only change
 * when the caller supplies a new set.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_filters
import zalnenex.app.generated.resources.filter_by_label
import zalnenex.app.generated.resources.filtering_by_labels
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.phraseBank.PhraseLabel

/**
 * Selection is derived per chip by membership in selectedLabels, so an empty set shows every chip
 * unselected and the plain caption.
 */
@Composable
fun PhraseBankFiltersView(
    modifier: Modifier = Modifier,
    selectedLabels: Set<PhraseLabel>,
    onToggleLabel: (PhraseLabel) -> Unit,
    onClearFilters: () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A non-empty selection shows the filtering caption with a colon appended; an empty
            // selection shows the filter_by_label caption without one.
            Text(
                text = if (selectedLabels.isNotEmpty()) {
                    "${stringResource(Res.string.filtering_by_labels)}:"
                } else {
                    stringResource(Res.string.filter_by_label)
                },
                style = MaterialTheme.typography.bodyMedium
            )
            // The clear button is shown whether or not any label is selected.
            TextButton(
                onClick = onClearFilters,
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(stringResource(Res.string.clear_filters))
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chips follow the enum's declaration order, not the order of selectedLabels. For
            // example, with one label selected, that chip gets white text and a border in its
            // label color, while every other chip uses onSurface text and the theme outline.
            PhraseLabel.entries.forEach { label ->
                val isSelected = selectedLabels.contains(label)
                // Computed once per chip and reused for both the fill color and the selected
                // border.
                val chipColor = labelColor(label)
                // The click lambda is remembered, keyed on onToggleLabel and label, so
                // recomposition reuses it until either key changes.
                InpFilterChipView(
                    label = {
                        Text(
                            text = displayPhraseLabelName(label),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    isSelected = isSelected,
                    color = chipColor,
                    contentColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                    // Selected chips are outlined in their label color
                    border = BorderStroke(
                        1.dp,
                        if (isSelected) chipColor else MaterialTheme.colorScheme.outline
                    ),
                    onClick = remember(onToggleLabel, label) { { onToggleLabel(label) } }
                )
            }
        }
    }
}
