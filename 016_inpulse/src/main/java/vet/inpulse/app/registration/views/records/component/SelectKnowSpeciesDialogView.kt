/*
 * Shows a dialog where the user picks one species from every `KnownSpecies` entry, laid out as a
 * wrapping grid of square tiles. The public composable builds the title bar, the caller's message
 * and a scrollable grid, then hands each entry to the private tile composable. A tap on a tile
 * only calls `onSpeciesSelected` with that entry, so the caller decides whether to close the
 * dialog. The close button and the dialog's own dismiss request both call `onDismissRequest`.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.KnownSpecies

@Composable
fun SelectKnowSpeciesDialogView(
    selectMessage: String,
    onDismissRequest: () -> Unit,
    onSpeciesSelected: (KnownSpecies) -> Unit
) {
    // The width is fixed at 480 dp and the height is capped at 400 dp. The cap gives the weighted
    // box below a bounded height to scroll within.
    InpBasicDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.width(480.dp).heightIn(max = 400.dp)
    ) {
        TopAppBar(
            title = {
                Text("Select Species")
            },
            navigationIcon = {
                IconButton(
                    onClick = onDismissRequest
                ) {
                    Icon(Icons.Default.Close, null)
                }
            }
        )

        // Shows the caller's `selectMessage` under the title in small outline-coloured text.
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            text = selectMessage,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline
        )

        // The one scroll state drives both the column's scrolling and the scrollbar adapter, so
        // the thumb follows the column. Separate states would let them drift apart.
        val scrollState = rememberScrollState()
        val scrollAdapter = inpRememberScrollbarAdapter(scrollState)
        // `weight(1f)` gives this box whatever height is left after the bar and message, so a long
        // grid scrolls inside it instead of growing the dialog past its cap.
        Box(
            modifier = Modifier.fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {

                FlowRow(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(
                        space = 8.dp,
                        alignment = Alignment.CenterHorizontally
                    ),
                    verticalArrangement = Arrangement.spacedBy(
                        space = 8.dp,
                        alignment = Alignment.CenterVertically
                    ),
                ) {
                    // Entries are ordered by enum constant name, not by the translated label
                    // shown, so tile order stays the same in every language. The `remember` keys
                    // keep one lambda per tile across recompositions until the callback or the
                    // species changes.
                    KnownSpecies.entries.sortedBy { it.name }.forEach { speciesType ->
                        val onItemClick = remember(onSpeciesSelected, speciesType.ordinal) {
                            { onSpeciesSelected(speciesType) }
                        }
                        KnowSpeciesSelectionItemView(
                            knownSpecies = speciesType,
                            onClick = onItemClick,
                        )
                    }
                }

            }

            // Drawn after the column, the scrollbar sits on top of the grid along the box's right
            // edge.
            InpScrollbarView(
                adapter = scrollAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

@Composable
private fun KnowSpeciesSelectionItemView(
    knownSpecies: KnownSpecies,
    onClick: () -> Unit
) {
    // The clip keeps the background and click feedback inside the rounded shape the border
    // outlines. With 100 dp tiles and 8 dp gaps in about 448 dp of row width (480 minus 2 × 16
    // padding), four tiles take 424 dp and five would need 532 dp, so at most four fit per row.
    Box(
        modifier = Modifier
            .border(
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                shape =  MaterialTheme.shapes.large,
            )
            .clip(MaterialTheme.shapes.large)
            .size(100.dp)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = knownSpecies.getIcon(),
                contentDescription = null, // No description as the word below is the description
                modifier = Modifier.size(24.dp)
            )

            // The visible label comes from the string resource that `getSpeciesName` returns for
            // this species, which is why the icon above has no description.
            Text(
                text = stringResource(knownSpecies.getSpeciesName()),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
