/*
 * Shows a title, an explanatory message, a single-choice list of access options and a
 * cancel/confirm button row. The caller passes in the current option and the list to show. The
 * pick is held in local state and only reaches the caller when the confirm button is pressed.
 * Cancel reports nothing about the pick.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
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
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.change_access_message
import zalnenex.app.generated.resources.select_access
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.auth.AccessOption

/**
 * Only `modifier` is applied to the outer column; the inner rows build their own modifiers.
 */
@Composable
fun ChangeAccessView(
    modifier: Modifier,
    selectedAccessOption: AccessOption,
    accessOptions: List<AccessOption>,
    onCancelRequest: () -> Unit,
    onSelectAccessRequest: (AccessOption) -> Unit,
) {
    // `remember` has no key, so `selected` takes `selectedAccessOption` once; a later change to
    // that parameter does not reset the pick while this composable stays in composition.
    var selected by remember { mutableStateOf(selectedAccessOption) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.change_access),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(Res.string.change_access_message),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // `selectableGroup` marks the rows as one radio group for accessibility services.
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            accessOptions.forEach { accessOption ->
                // Organizations are matched by id, the telemedicine center by type
                val isSelected = when (accessOption) {
                    is AccessOption.Organization -> (selected as? AccessOption.Organization)?.id == accessOption.id
                    // Matching by id means an Organization object with id 5 counts as selected
                    // when `selected` holds any other Organization with id 5, even if their other
                    // fields differ.
                    AccessOption.TelemedicineCenter -> selected is AccessOption.TelemedicineCenter
                }
                // The modifiers run in order: `clip` before `selectable` keeps the press ripple
                // inside the rounded shape, and `padding` after it keeps the padded area
                // clickable. A click only changes the local pick.
                ChangeAccessOptionItemView(
                    modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
                        .selectable(
                            selected = isSelected,
                            onClick = { selected = accessOption },
                            role = Role.RadioButton,
                        ).padding(
                            horizontal = 16.dp,
                            vertical = 8.dp,
                        ),
                    accessOption = accessOption,
                    selected = isSelected,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(space = 8.dp, alignment = Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel leaves `selected` as it is; the caller decides what closing means.
            TextButton(onClick = onCancelRequest) { Text(text = stringResource(Res.string.cancel)) }
            // Sends whatever is picked at press time, which is still the initial option if the
            // user never tapped a row.
            ElevatedButton(
                onClick = { onSelectAccessRequest(selected) },
                content = { Text(text = stringResource(Res.string.select_access)) },
            )
        }
    }
}
