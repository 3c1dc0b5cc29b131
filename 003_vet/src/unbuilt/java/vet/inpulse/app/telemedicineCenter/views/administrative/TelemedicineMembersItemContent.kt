/*
 * Renders one member row in a lazy list. It reads the item at the index, draws it with
 * TelemedicineMemberTableView using the shared column widths and edit flag, and then adds a
 * divider under it.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicineMemberTableView

private class TelemedicineMembersItemContent(
    private val items: List<Any?>,
    private val canEdit: Boolean,
    private val photoColumn: Dp,
    private val nameColumn: Dp,
    private val emailColumn: Dp,
    private val permissionColumn: Dp,
    private val actionsColumn: Dp,
    private val onEditMemberRequest: (TelemedicineMembersItem) -> Unit,
    private val onRemoveMemberRequest: (TelemedicineMembersItem) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a TelemedicineMembersItem, and an index outside
        // items throws too.
        val item = items[index] as TelemedicineMembersItem
        // Keyed on both the callback and the item, each lambda keeps the same instance across
        // recompositions until either key changes.
        val onEdit = remember(onEditMemberRequest, item) { { onEditMemberRequest(item) } }
        val onRemove = remember(onRemoveMemberRequest, item) { { onRemoveMemberRequest(item) } }

        TelemedicineMemberTableView(
            member = item,
            canEdit = canEdit,
            photoColumn = photoColumn,
            nameColumn = nameColumn,
            emailColumn = emailColumn,
            permissionColumn = permissionColumn,
            actionsColumn = actionsColumn,
            onEditMemberRequest = onEdit,
            onRemoveMemberRequest = onRemove,
        )
        HorizontalDivider(modifier = Modifier.shadow(1.dp), thickness = 1.dp)
    }
}
