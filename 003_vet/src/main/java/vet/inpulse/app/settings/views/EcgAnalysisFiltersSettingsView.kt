/*
 * Lays out the filter-preset settings screen as a stateless composable: a fixed-width list of
 * presets on the left and, on the right, a header, the pipeline editor and an action row for the
 * selected preset. It holds no state of its own. The caller supplies the preset list, the selected
 * preset, the pipeline being edited and flags such as hasChanges, and each tap or edit is reported
 * back through a callback. Save, Save as and Apply pass currentPipeline rather than the stored
 * preset, so the caller receives exactly what the editor shows. displayName gives the label for
 * each preset kind in both the list and the header.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.FilterConfigurationView
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.views.SelectableCardView
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.apply
import zalnenex.app.generated.resources.default_filter_preset
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.discard_changes
import zalnenex.app.generated.resources.no_filter_preset
import zalnenex.app.generated.resources.presets_text
import zalnenex.app.generated.resources.rename
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.save_as
import zalnenex.app.generated.resources.set_as_favorite
import zalnenex.app.generated.resources.unmark_as_favorite

/**
 * Preset list on the left and the selected preset's filter pipeline on the right. Edits go to
 * onPipelineChange and are kept apart from the stored preset until saved; Save is offered only for
 * changed, writable presets, while Save as works for every preset. Apply is shown only when the
 * screen was opened for an analysis.
 */
@Composable
fun EcgAnalysisFiltersSettingsView(
    modifier: Modifier,
    presets: List<EcgAnalysisFiltersPreset>,
    selectedPreset: EcgAnalysisFiltersPreset,
    currentPipeline: EcgAnalysisFilterPipeline,
    hasChanges: Boolean,
    isSelectedReadOnly: Boolean,
    isSelectedDeletable: Boolean,
    applyEnabled: Boolean,
    onSelectPreset: (EcgAnalysisFiltersPreset) -> Unit,
    onPipelineChange: (EcgAnalysisFilterPipeline) -> Unit,
    onDiscardChanges: () -> Unit,
    onSave: (EcgAnalysisFilterPipeline) -> Unit,
    onSaveAs: (EcgAnalysisFilterPipeline) -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
    onRename: () -> Unit,
    onApply: (EcgAnalysisFilterPipeline) -> Unit,
) {
    // The caller's modifier sizes the whole screen. The list keeps a fixed 260 dp and the editor
    // column takes the rest through weight(1f), with 16 dp between them.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        LazyColumn(
            modifier = Modifier
                .width(260.dp)
                .fillMaxHeight()
                .padding(start = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The heading is the first lazy item rather than a fixed label, so it scrolls away
            // with the presets; an empty preset list leaves only the heading.
            item {
                Text(
                    text = stringResource(Res.string.presets_text),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
            items(presets) { preset ->
                // Presets are matched by id, so the stored copy is highlighted even when the
                // selection carries edits.
                SelectableCardView(
                    modifier = Modifier.fillMaxWidth(),
                    isSelected = preset.id == selectedPreset.id,
                ) {
                    // clickable comes before padding, so the whole padded row responds. It reports
                    // the preset from the list, not selectedPreset, to onSelectPreset.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectPreset(preset) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // weight(1f) gives the name the width left after the star, so a long name
                        // is cut with an ellipsis on one line instead of pushing the icon out.
                        Text(
                            text = preset.displayName(),
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // This star is only a marker with no content description; favourites are
                        // toggled from the header of the selected preset.
                        if (preset.isFavorite) {
                            Icon(
                                imageVector = Icons.Filled.Star,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                }
            }
        }

        // The editor below takes weight(1f) of this column's height, which keeps the action row at
        // the bottom however long the pipeline is.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = selectedPreset.displayName(),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The icon and its spoken label both change with isFavorite, so the description
                // names the action that the next tap performs.
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        imageVector = if (selectedPreset.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = stringResource(
                            if (selectedPreset.isFavorite) Res.string.unmark_as_favorite else Res.string.set_as_favorite
                        ),
                    )
                }
                // Only user presets have a name to change and can be removed.
                IconButton(onClick = onRename, enabled = isSelectedDeletable) {
                    Icon(
                        imageVector = Icons.Filled.Edit,
                        contentDescription = stringResource(Res.string.rename),
                    )
                }
                // Delete is gated by the same flag as rename. Neither callback receives a preset,
                // so the caller acts on its own record of the selection.
                IconButton(onClick = onDelete, enabled = isSelectedDeletable) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = stringResource(Res.string.delete),
                    )
                }
            }

            // The editor gets the edited pipeline, not the preset's stored one, and stays enabled
            // for read-only presets too. A change appears only once the caller feeds the new
            // pipeline back as currentPipeline. The editor's own scrolling works because
            // weight(1f) bounds its height.
            FilterConfigurationView(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                pipeline = currentPipeline,
                enabled = true,
                onChangeConfig = onPipelineChange,
            )

            // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp gaps
            // when the row has spare width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Discard, like Save, depends on hasChanges; the caller decides what counts as a
                // change.
                OutlinedButton(onClick = onDiscardChanges, enabled = hasChanges) {
                    Text(stringResource(Res.string.discard_changes))
                }
                // Save as has no enabled condition, so even an unchanged or read-only preset can
                // be stored as another one. Like Save and Apply, it passes currentPipeline.
                OutlinedButton(onClick = { onSaveAs(currentPipeline) }) {
                    Text(stringResource(Res.string.save_as))
                }
                // Built-in presets are never overwritten; their edits can only be saved as a new
                // preset.
                Button(onClick = { onSave(currentPipeline) }, enabled = hasChanges && !isSelectedReadOnly) {
                    Text(stringResource(Res.string.save))
                }
                // When applyEnabled is false, the Apply button is left out of the layout rather
                // than shown disabled.
                if (applyEnabled) {
                    Button(onClick = { onApply(currentPipeline) }) {
                        Text(stringResource(Res.string.apply))
                    }
                }
            }
        }
    }
}

/**
 * User presets show their own name; the two built-in presets have fixed names.
 */
@Composable
private fun EcgAnalysisFiltersPreset.displayName(): String = when (this) {
    is EcgAnalysisFiltersPreset.NoPreset -> stringResource(Res.string.no_filter_preset)
    // This branch compares by equality, while the other two test the type. The when has no else,
    // so a new preset kind fails to compile here until it is given a label.
    EcgAnalysisFiltersPreset.InpulseDefault -> stringResource(Res.string.default_filter_preset)
    is EcgAnalysisFiltersPreset.ByUser -> name
}
