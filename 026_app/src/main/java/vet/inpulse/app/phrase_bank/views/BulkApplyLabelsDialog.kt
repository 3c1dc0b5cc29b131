/*
 * Shows a confirmation dialog for applying phrase labels to `count` items in bulk. The user
 * toggles labels as chips, and the chosen set is held in local Compose state. Confirm hands that
 * set to `onApply`, while cancel, back or an outside tap call `onDismiss`. The dialog never closes
 * itself, so the caller must drop it from composition after either callback.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.apply_labels_button
import zalnenex.app.generated.resources.bulk_apply_labels_title
import zalnenex.app.generated.resources.bulk_apply_labels_warning
import zalnenex.app.generated.resources.cancel_button

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.phraseBank.PhraseLabel

@Composable
fun BulkApplyLabelsDialog(
    count: Int,
    onApply: (Set<PhraseLabel>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each toggle assigns a new immutable set because the state only notices reassignment, not
    // mutation. The selection starts empty whenever the dialog enters composition, and `remember`
    // does not keep it across configuration changes.
    var picked by remember { mutableStateOf(emptySet<PhraseLabel>()) }

    // The confirm button stays disabled while `picked` is empty, so `onApply` never receives an
    // empty set.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onApply(picked) },
                enabled = picked.isNotEmpty(),
            ) { Text(stringResource(Res.string.apply_labels_button)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel_button)) }
        },
        title = {
            Text(
                text = stringResource(Res.string.bulk_apply_labels_title, count),
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // `count` appears only as the format argument of the title above this warning.
                Text(
                    text = stringResource(Res.string.bulk_apply_labels_warning),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip is drawn per enum entry, in declaration order. `isSelected` is read
                    // from the set at this composition, so with `picked = {A}` clicking A yields
                    // `{}` and clicking B yields `{A, B}`.
                    PhraseLabel.entries.forEach { label ->
                        val isSelected = label in picked
                        // The label's color fills the chip and also borders it when selected,
                        // while unselected chips use the theme outline color.
                        val chipColor = labelColor(label)
                        InpFilterChipView(
                            label = {
                                Text(
                                    text = displayPhraseLabelName(label),
                                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.labelSmall,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            isSelected = isSelected,
                            onClick = { picked = if (isSelected) picked - label else picked + label },
                            color = chipColor,
                            contentColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                            border = BorderStroke(
                                1.dp,
                                if (isSelected) chipColor else MaterialTheme.colorScheme.outline,
                            ),
                        )
                    }
                }
            }
        },
    )
}
