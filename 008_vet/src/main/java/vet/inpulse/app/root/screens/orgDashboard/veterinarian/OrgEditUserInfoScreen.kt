/*
 * Shows the screen for editing one organization member's permission or removing that member,
 * driven by a view model created for this orgId and vetId pair. Content collects the view model's
 * state flows into Compose state and turns each notification it emits into a localized snackbar.
 * It also sets the top bar title and close action, then passes the state and callbacks to the edit
 * view. A remove request from the view sets a local flag that opens a confirmation dialog. For
 * another member, confirming calls removeUser and pops the screen from its completion callback.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_edit_user_permission_not_allowed
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_user_last_admin
import zalnenex.app.generated.resources.permission_updated_successfully
import zalnenex.app.generated.resources.success_user_removed
import zalnenex.app.generated.resources.user_is_not_part_of_organization
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserNotification
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.cannot_delete_yourself
import zalnenex.app.generated.resources.delete_user
import zalnenex.app.generated.resources.delete_user_confirmation
import zalnenex.app.generated.resources.edit_user
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserInfoViewModel
import vet.inpulse.app.root.views.orgDashboard.vet.OrgEditUserInfoView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * The when is an expression with no else, so the compiler has proved it covers every case, and
 * adding a case without a branch will not compile. getString suspends while it loads the text, so
 * this can only run inside a coroutine such as the notification collector below.
 */
private suspend fun OrgEditUserNotification.getMessage() = getString(
    resource =
    when (this) {
        OrgEditUserNotification.OrganizationNotFound -> Res.string.error_org_not_found
        OrgEditUserNotification.UserNotInOrganization -> Res.string.user_is_not_part_of_organization
        OrgEditUserNotification.InvalidPermission -> Res.string.error_edit_user_permission_not_allowed
        OrgEditUserNotification.LastAdmin -> Res.string.error_user_last_admin
        OrgEditUserNotification.PermissionUpdatedSuccessfully -> Res.string.permission_updated_successfully
        OrgEditUserNotification.UserRemovedSuccessfully -> Res.string.success_user_removed
    }
)

/**
 * orgId and vetId reach the view model only when rememberScreenModel first builds it, and later
 * recompositions reuse that instance.
 */
class OrgEditUserInfoScreen(
    val orgId: Uuid,
    val vetId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for as long as this screen stays in the
        // navigator, so its flows and pending work outlive recompositions.
        val viewModel = rememberScreenModel { OrgEditUserInfoViewModel(orgId, vetId) }
        // currentOrThrow throws when no navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each collectAsState turns a view model flow into Compose state, so a new value
        // recomposes Content.
        val veterinarian by viewModel.veterinarian.collectAsState()
        val draftPermission by viewModel.draftPermission.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val isCurrentUser by viewModel.isCurrentUser.collectAsState()

        // Plain remember keeps the flag across recompositions, but it is not saved the way
        // rememberSaveable state would be.
        var openDeleteUserConfirmationDialog by remember { mutableStateOf(false) }

        // Keyed on viewModel, so the collector starts once and stays alive until Content leaves
        // composition. collect handles one item at a time, so each message is resolved and sent
        // before the next notification is taken, in emission order.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        // Sets the shared top bar's title and actions during every composition. The close action
        // pops the screen without calling savePermissionChanges.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.edit_user),
            actions = {
                IconButton(
                    onClick = {
                        navigator.pop()
                    }
                ) {
                    Icon(Icons.Rounded.Close, contentDescription = stringResource(Res.string.cancel))
                }
            }
        )

        // The view receives only state and callbacks. Permission choice and save go straight to
        // the view model, while a remove request only opens the local dialog.
        OrgEditUserInfoView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            isLoading = isLoading,
            veterinarianUiModel = veterinarian,
            draftPermission = draftPermission,
            hasChanges = hasChanges,
            onPermissionSelected = remember(viewModel) { viewModel::onPermissionSelected },
            onSaveRequest = remember(viewModel) { viewModel::savePermissionChanges },
            onRemoveVet = remember {
                { openDeleteUserConfirmationDialog = true }
            }
        )

        if (openDeleteUserConfirmationDialog) {
            Dialog(
                onDismissRequest = remember { { openDeleteUserConfirmationDialog = false } }
            ) {
                // One close action shared by both dialog variants, for both the cancel button and
                // the confirm path.
                val dismiss = remember { { openDeleteUserConfirmationDialog = false } }

                // The signed-in user cannot remove themselves, so only a cancel option is offered
                if (isCurrentUser) {
                    AlertDialogWithoutAction(
                        title = stringResource(Res.string.delete_user),
                        contentText = {
                            Text(
                                text = stringResource(Res.string.cannot_delete_yourself)
                            )
                        },
                        cancelText = stringResource(Res.string.cancel),
                        onDismiss = dismiss,
                    )
                } else {
                    // The dialog closes right away, but the screen pops only once the view model
                    // reports the removal, so any error or toast it emits meanwhile still reaches
                    // the snackbar through the effect collector.
                    AlertDialog(
                        title = stringResource(Res.string.delete_user),
                        contentText = {
                            Text(
                                text = stringResource(Res.string.delete_user_confirmation)
                            )
                        },
                        actionText = stringResource(Res.string.delete_user),
                        cancelText = stringResource(Res.string.cancel),
                        onDismiss = dismiss,
                        onAction = {
                            viewModel.removeUser { navigator.pop() }
                            dismiss()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Dialog card with a title, a body and a cancel button only.
 */
@Composable
private fun AlertDialogWithoutAction(
    title: String,
    contentText: @Composable () -> Unit,
    cancelText: String,
    onDismiss: () -> Unit,
) {
    Surface(shape = MaterialTheme.shapes.medium) {
        // 16dp inner padding, with 8dp gaps between the title, the body and the button row.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            // The body is a composable slot, so each caller chooses its own text and style.
            contentText()
            // Arrangement.End pushes the button row's content to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The only button, so the caller's onDismiss is the only way out besides the
                // Dialog's own dismissal.
                TextButton(onClick = onDismiss) { Text(cancelText) }
            }
        }
    }
}

/**
 * Dialog card with a title, a body, a cancel button and the confirming action button, which
 * stays rightmost.
 */
@Composable
private fun AlertDialog(
    title: String,
    contentText: @Composable () -> Unit,
    actionText: String,
    cancelText: String,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    Surface(shape = MaterialTheme.shapes.medium) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            contentText()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel is laid out first, so with End arrangement it sits left of the action
                // button.
                TextButton(onClick = onDismiss) { Text(cancelText) }
                // Fixed 8dp gap, so the two buttons don't touch.
                Spacer(Modifier.width(8.dp))
                // The filled Button marks the confirming action as the primary choice, separate
                // from the text-style cancel.
                Button(onClick = onAction) { Text(actionText) }
            }
        }
    }
}
