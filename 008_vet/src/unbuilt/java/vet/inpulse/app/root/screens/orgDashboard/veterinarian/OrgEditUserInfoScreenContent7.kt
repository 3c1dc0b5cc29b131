/*
 * Shows a confirmation view for removing a member from an organization, and its wording switches
 * to leaving the organization when that member is the signed-in user. Back only clears the
 * caller's dialog flag. Confirm calls removeUser, and its completion callback clears the flag and
 * pops the screen only when another member was removed.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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

@Composable
private fun OrgEditUserInfoScreenContent7(
    viewModel: OrgEditUserInfoViewModel,
    isCurrentUser: State<Boolean>,
    navigator: Navigator,
    openDeleteUserConfirmationDialog: MutableState<Boolean>,
) {
    // isCurrentUser.value is read while composing, so a change recomposes this view and both the
    // title and the button text switch together.
    RemoveUserFromOrgConfirmationView(
        modifier = Modifier.fillMaxWidth(),
        confirmationTitle = if (isCurrentUser.value)
            stringResource(Res.string.confirm_leave_organization_message)
        else
            stringResource(Res.string.confirm_remove_user_organization_message),
        buttonTitle = if (isCurrentUser.value)
            stringResource(Res.string.leave_organization)
        else
            stringResource(Res.string.remove_user),
        onBackClick = remember {
            {
                // Back only hides the dialog and never calls the view model.
                openDeleteUserConfirmationDialog.value = false
            }
        }, onConfirm = remember(viewModel, isCurrentUser, navigator) {
            {
                // isCurrentUser.value is read when the callback runs, not when the lambda was
                // remembered, so the latest value decides whether to pop.
                viewModel.removeUser {
                    openDeleteUserConfirmationDialog.value = false
                    // When the signed-in user leaves, no pop happens here, and the flag is still
                    // cleared.
                    if (!isCurrentUser.value) {
                        navigator.pop()
                    }
                }
            }
        }
    )
}
