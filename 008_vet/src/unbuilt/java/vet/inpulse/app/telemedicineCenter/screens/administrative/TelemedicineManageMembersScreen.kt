/*
 * Shows the members of a telemedicine center as an editable list, with a dialog for changing a
 * member's permission. The member list and the dialog's visibility live in remembered Compose
 * state inside Content. Picking a member to edit stores it, then opens the dialog. Confirming
 * rebuilds the list with the new permission, and deleting filters the member out. Each change
 * replaces the whole list, which triggers recomposition.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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

class TelemedicineManageMembersScreen() : Screen {

    @Composable
    override fun Content() {
        // Throws if no navigator is provided in the composition, so this screen must be shown from
        // inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val topBarState = LocalTopBarState.currentOrThrow
        val scope = rememberCoroutineScope()

        // Runs during every recomposition of Content, so the title and top-bar content are set
        // again each time.
        topBarState.properties(
            title = stringResource(resource = Res.string.telemedicine_members),
            topBarContent = { TelemedicineManageMembersTopBarContent(navigator) },
        )

        // Sample members shown until real data is wired in
        var members by remember {
            // remember keeps this list across recompositions, so edits and deletions persist until
            // the screen leaves composition.
            mutableStateOf(
                listOf(
                    TelemedicineMembersItem(
                        name = "Paula Ramos",
                        username = "paula.ramos@mail.example",
                        permission = TelemedicineMembersPermission.EDIT
                    ),
                    TelemedicineMembersItem(
                        name = "Diego Lima",
                        username = "diego.lima@mail.example",
                        permission = TelemedicineMembersPermission.VIEW
                    ),
                    TelemedicineMembersItem(
                        name = "Rita Nunes",
                        username = "rita.nunes@mail.example",
                        permission = TelemedicineMembersPermission.OWNER
                    )
                )
            )
        }
        
        // The selected member is kept separately from dialog visibility and is not cleared when
        // the dialog closes. It is only read while the dialog is shown.
        var showEditDialog by remember { mutableStateOf(false) }
        var memberToEdit by remember { mutableStateOf<TelemedicineMembersItem?>(null) }

        // editMember sets memberToEdit before showing the dialog, so the dialog opens with that
        // member. deleteMember removes every item equal to the one passed.
        TelemedicineMembersListView(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            members = members,
            isEditable = true,
            editMember = { 
                memberToEdit = it
                showEditDialog = true
            },
            deleteMember = { members = members.filterNot { member -> member == it } }
        )
        
        if (showEditDialog) {
            // Cancel and dismiss only hide the dialog and leave the list unchanged.
            TelemedicineManageMembersDialogView(
                item = memberToEdit,
                onConfirm = { newPermission ->
                    members = members.map {
                        // Matches by memberId rather than by equality, so every item sharing that
                        // id gets the new permission. If memberToEdit is null, items whose
                        // memberId is null match.
                        if (it.memberId == memberToEdit?.memberId) {
                            it.copy(permission = newPermission)
                        } else {
                            it
                        }
                    }
                    showEditDialog = false
                },
                onCancel = { showEditDialog = false },
                onDismiss = { showEditDialog = false }
            )
        }
    }
}
