/*
 * Shows a scrollable picker in which the user chooses one access option from a list and then
 * confirms or cancels. Taps only change a local draft selection, which starts at the passed-in
 * option. The draft reaches the caller only through the open button; cancel calls its own callback
 * and passes no option. One scroll state drives both the content column and a scrollbar overlaid
 * at the right edge of the enclosing box.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.change_access_message
import zalnenex.app.generated.resources.open

import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle

@Composable
internal fun ChangeAccessView(
    modifier: Modifier = Modifier,
    selectedAccessOption: AccessOption,
    accessOptions: List<AccessOption>,
    onCancelRequest: () -> Unit,
    onSelectAccessRequest: (AccessOption) -> Unit,
) {
    // The draft is remembered without keys, so if the caller later passes a different
    // selectedAccessOption while this view stays in composition, the draft keeps its current value
    // and is not reset.
    var selected by remember { mutableStateOf(selectedAccessOption) }

    // The column scrolls with this state, and the scrollbar adapter reads the same state, so the
    // scrollbar thumb follows the content.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    Box(
        modifier = modifier,
    ) {
        // The end padding equals the scrollbar thickness, so the overlaid scrollbar does not cover
        // the options or the buttons.
        Column(
            modifier = Modifier
                .verticalScroll(state = scrollState)
                .padding(end = inpLocalScrollbarStyle.current.thickness),
            verticalArrangement = Arrangement.spacedBy(
                8.dp,
            ),
        ) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 16.dp,
                    ),
                text = stringResource(Res.string.change_access),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 16.dp,
                    ),
                text = stringResource(Res.string.change_access_message),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                    alpha = 0.6f,
                ),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
            ) {
                // If accessOptions is empty, only the texts and buttons show, and open still
                // reports the initial selection. The when has no else branch, so adding another
                // kind of AccessOption stops this from compiling until it gets its own match rule.
                accessOptions.forEach { accessOption ->
                    // Organizations match by id, the telemedicine center by type
                    val isSelected = when (accessOption) {
                        is AccessOption.Organization -> accessOption.id == (selected as? AccessOption.Organization)?.id
                        // For example, with the draft set to an Organization whose id is 5, only
                        // the Organization with id 5 is highlighted, and this branch yields false.
                        AccessOption.TelemedicineCenter -> selected is AccessOption.TelemedicineCenter
                    }
                    // Modifier order matters here: clip comes before selectable, so the touch
                    // ripple follows the rounded shape. The padding comes after, so the padded
                    // area is part of the tap target. The RadioButton role inside the
                    // selectableGroup gives accessibility services single-choice semantics.
                    ChangeAccessOptionItemView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.medium)
                            .selectable(
                                selected = isSelected,
                                onClick = { selected = accessOption },
                                role = Role.RadioButton,
                            )
                            .padding(
                                horizontal = 16.dp,
                                vertical = 8.dp,
                            ),
                        option = accessOption,
                        isSelected = isSelected,
                    )
                }
            }
            // Both buttons are pushed to the end of the row with 8 dp between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(
                    8.dp,
                    Alignment.End,
                ),
            ) {
                TextButton(
                    onClick = onCancelRequest,
                ) {
                    Text(text = stringResource(Res.string.cancel))
                }
                // The button sends whatever the draft holds when it is pressed, which is the
                // initial option if the user never tapped an item.
                ElevatedButton(
                    onClick = { onSelectAccessRequest(selected) },
                ) {
                    Text(text = stringResource(Res.string.open))
                }
            }
        }
        // The scrollbar is a sibling of the scrolling column rather than a child, so it stays
        // fixed at the right edge while the content moves.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
