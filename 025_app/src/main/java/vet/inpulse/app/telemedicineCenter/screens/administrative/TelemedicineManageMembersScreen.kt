/*
 * Shows a screen for managing telemedicine members, keeping the member list in remembered Compose
 * state and handing it to a list view. An edit request stores the chosen member and opens a
 * dialog, and a remove request filters that member out of the list. A permission change in the
 * dialog rewrites the matching member by id and closes it, as do sending an email and dismissing.
 * The top bar gets a title and a close button that pops the navigator.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine_members

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersListView
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersPermission
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineManageMembersDialogView

class TelemedicineManageMembersScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val topBarState = LocalTopBarState.currentOrThrow
        val scope = rememberCoroutineScope()

        // This runs in the composable body, so the title and close icon are applied again on every
        // recomposition of Content.
        topBarState.properties(
            title = stringResource(Res.string.telemedicine_members),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
            }
        )

        // The starting list has one member for each permission (EDIT, VIEW, OWNER). Assigning a
        // new list to this state recomposes the list view, and remember keeps edits across
        // recompositions.
        var members by remember { mutableStateOf(
            listOf(
                TelemedicineMembersItem (memberName = "Joana Lima", memberEmail = "joana.lima@example.com", memberPermission = TelemedicineMembersPermission.EDIT),
                TelemedicineMembersItem (memberName = "Pedro Alves", memberEmail = "pedro.alves@example.com", memberPermission = TelemedicineMembersPermission.VIEW),
                TelemedicineMembersItem (memberName = "Rita Nunes", memberEmail = "rita.nunes@example.com", memberPermission = TelemedicineMembersPermission.OWNER),
        )
     ) }

        var showEditDialog by remember { mutableStateOf(false) }
        // The edit callback sets this before it opens the dialog, so the dialog always opens with
        // the member that was tapped.
        var memberToEdit by remember { mutableStateOf<TelemedicineMembersItem?>(null) }

        // canEdit is fixed to true here. Removal keeps every entry not equal to the requested
        // item, so any equal duplicates are dropped as well.
        TelemedicineMembersListView(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            telemedicineMembers = members,
            canEdit = true,
            onEditMemberRequest = { item ->
                memberToEdit = item
                showEditDialog = true
            },
            onRemoveMemberRequest = { item ->
                members = members.filter { it != item }
            }
        )

        // The dialog is composed only while this flag is true, and each of its callbacks clears
        // the flag to close it.
        if (showEditDialog) {
            TelemedicineManageMembersDialogView(
                memberToEdit = memberToEdit,
                onChangePermission = { newPermission ->
                    // Atualiza a permissão e recarrega a lista
                    members = members.map {
                        // The match is by memberId, so only that member's permission changes. For
                        // example, changing a VIEW member to EDIT copies that one entry and leaves
                        // the rest as they are.
                        if (it.memberId == memberToEdit?.memberId) it.copy(memberPermission = newPermission) else it
                    }
                    showEditDialog = false

                },
                onSendEmailRequest = { email ->
                                     showEditDialog = false
                },
                onDismissRequest = { showEditDialog = false },
            )
        }

    }    
}
