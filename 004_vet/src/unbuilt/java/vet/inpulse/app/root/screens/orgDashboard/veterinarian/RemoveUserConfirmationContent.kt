/*
 * Builds the confirmation dialog for removing a user from an organization, worded as leaving when
 * the target is the current user. Dismissing clears the caller's dialog flag. Confirming asks the
 * view model to remove the user, and in its callback closes the dialog and pops the screen only
 * when someone else was removed.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm_leave_organization_message
import zalnenex.app.generated.resources.confirm_remove_user_organization_message
import zalnenex.app.generated.resources.leave_organization
import zalnenex.app.generated.resources.remove_user
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserInfoViewModel
import vet.inpulse.app.root.views.orgDashboard.vet.RemoveUserFromOrgConfirmationView

internal class RemoveUserConfirmationContent(
    private val viewModel: OrgEditUserInfoViewModel,
    private val isCurrentUserState: State<Boolean>,
    private val navigator: Navigator,
    openDeleteUserConfirmationDialogState: MutableState<Boolean>,
) {

    /**
     * Each read goes through the State, so both composition and the confirm lambda see the latest
     * value.
     */
    private val isCurrentUser by isCurrentUserState
    /**
     * Writes go straight into the caller's MutableState, so setting it to false here is seen by
     * whoever reads that state.
     */
    private var openDeleteUserConfirmationDialog by openDeleteUserConfirmationDialogState

    @Composable
    operator fun invoke() {
        val confirmationTitle = if (isCurrentUser) {
            stringResource(Res.string.confirm_leave_organization_message)
        } else {
            stringResource(Res.string.confirm_remove_user_organization_message)
        }

        val buttonTitle = if (isCurrentUser)
            stringResource(Res.string.leave_organization)
        else
            stringResource(Res.string.remove_user)

        RemoveUserFromOrgConfirmationView(
            modifier = Modifier.fillMaxWidth(),
            confirmationTitle = confirmationTitle,
            buttonTitle = buttonTitle,
            onDismiss = remember { { openDeleteUserConfirmationDialog = false } },
            onConfirm = remember(viewModel, isCurrentUserState, navigator) {
                {
                    viewModel.removeUser {
                        openDeleteUserConfirmationDialog = false

                        // Removing the current user leaves this screen on the stack; only removing
                        // another user navigates back.
                        if (!isCurrentUser) {
                            navigator.pop()
                        }
                    }
                }
            }
        )
    }

}
