/*
 * Draws the title row for a members table: header cells for photo, name, email and permission,
 * plus an actions cell that appears only when editing is allowed. Column widths come from the
 * constructor weights. The edit flag is fixed for each instance, so a given instance always shows
 * the actions title or always hides it.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.user_permission
import org.jetbrains.compose.resources.stringResource

internal class MembersHeaderContent(
    private val photoColumn: Float,
    private val nameColumn: Float,
    private val emailColumn: Float,
    private val permissionColumn: Float,
    private val actionsColumn: Float,
    private val canEdit: Boolean,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TableHeaderCell(
                modifier = Modifier.weight(weight = photoColumn),
                text = ""
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = nameColumn),
                text = stringResource(Res.string.name_text)
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = emailColumn),
                text = stringResource(Res.string.email_text)
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = permissionColumn),
                text = stringResource(Res.string.user_permission)
            )
            // The weight goes on the AnimatedVisibility wrapper rather than on the inner cell,
            // because the Row reads weights only from its direct children. Since canEdit never
            // changes for one instance, whether the title shows depends on which instance is
            // composed.
            AnimatedVisibility(
                visible = canEdit,
                modifier = Modifier.weight(weight = actionsColumn),
            ) {
                TableHeaderCell(
                    text = ""
                )
            }
        }
    }
}
