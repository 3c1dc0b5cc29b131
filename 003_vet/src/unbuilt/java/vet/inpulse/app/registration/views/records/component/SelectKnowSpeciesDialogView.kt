/*
 * Shows a modal dialog that lists every KnownSpecies as a tappable tile, ordered by enum constant
 * name, and reports the chosen species through a callback. SelectKnowSpeciesDialogView builds the
 * frame: a top bar whose cancel button, like a dismissal from outside, calls onDismissRequest, a
 * caller-supplied hint, and a scrolling tile area whose scrollbar shares one ScrollState with it.
 * Each tile is drawn by KnowSpeciesSelectionItemView with a remembered per-species click lambda.
 * Selecting a tile does not close the dialog here, so the caller has to hide it itself.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.KnownSpecies

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SelectKnowSpeciesDialogView(
    selectMessage: String,
    onDismissRequest: () -> Unit,
    onSpeciesSelected: (KnownSpecies) -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        // fillMaxSize asks for the whole window, but requiredHeightIn caps the dialog at 400 dp,
        // so a long species list scrolls instead of growing. Clip comes before background so the
        // surface colour takes the rounded shape.
        Column(
            Modifier
                .fillMaxSize()
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surface)
                .requiredHeightIn(max = 400.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopAppBar(
                title = { Text("Choose the animal species") },
                navigationIcon = {
                    IconButton(onClick = onDismissRequest) {
                        Icon(Icons.Default.Cancel, null)
                    }
                }
            )
            Text(
                text = selectMessage,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            // This one state drives both the scrolling column and the scrollbar adapter, which
            // keeps the scrollbar thumb in step with the column's offset.
            val state = rememberScrollState()
            val adapter = inpRememberScrollbarAdapter(state)
            // weight(1f) gives this box only the height left after the top bar and hint within the
            // 400 dp cap, and that bounded height is what lets verticalScroll actually scroll.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxSize()
                        .verticalScroll(state),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    FlowRow(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(
                            space = 8.dp,
                            alignment = Alignment.CenterHorizontally
                        ),
                        verticalArrangement = Arrangement.spacedBy(
                            space = 8.dp,
                            alignment = Alignment.CenterVertically
                        )
                    ) {
                        // Sorting uses the enum constant identifier, not the localized label shown
                        // on the tile, so the order is the same in every language but need not
                        // look alphabetical on screen.
                        KnownSpecies.entries.sortedBy { it.name }.forEach {
                            // Keyed on the callback and the species, this returns the same lambda
                            // across recompositions while both stay unchanged, so each tile
                            // receives a stable onClick. A new callback instance produces a new
                            // lambda.
                            val selection: () -> Unit = remember(onSpeciesSelected, it) {
                                { onSpeciesSelected(it) }
                            }
                            KnowSpeciesSelectionItemView(it, selection)
                        }
                    }
                }
                // Placed after the column inside the Box, the scrollbar is drawn over the tiles
                // and pinned to the right edge.
                InpScrollbarView(
                    adapter,
                    Modifier.align(Alignment.CenterEnd),
                    reverseLayout = false
                )
            }
        }
    }
}

/**
 * Draws one species as a fixed 100 by 100 dp square with a 1 dp outline. The clip limits the
 * background and the click ripple to the rounded shape, and the whole square is the click target.
 */
@Composable
private fun KnowSpeciesSelectionItemView(knownSpecies: KnownSpecies, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .border(
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                MaterialTheme.shapes.large
            )
            .clip(MaterialTheme.shapes.large)
            .size(100.dp)
            .background(color = MaterialTheme.colorScheme.surfaceContainer)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The icon has no content description, so the species name text below it is the tile's
            // only readable label.
            Icon(
                knownSpecies.getIcon(),
                null,
                modifier = Modifier.size(24.dp)
            )

            Text(
                text = stringResource(knownSpecies.getSpeciesName()),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
