/*
 * Shows the confirmation for taking a cardiologist out of a telemedicine center, worded for
 * leaving when the cardiologist is the current user and for removal otherwise. Dismissing only
 * clears the shared dialog flag. Confirming asks the view model to remove the cardiologist and,
 * once that finishes, clears the flag and navigates. The current user goes back to the centers
 * list, and anyone else returns one screen.
 */
package vet.inpulse.app.root.screens.telemedControl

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

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailViewModel

internal class TelemedicineCardiologistDetailScreenContent7(
  private val viewModel: TelemedicineCardiologistDetailViewModel,
  private val isCurrentUser: State<Boolean>,
  private val navigator: Navigator,
  private val openDeleteUserConfirmationDialog: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {

    RemoveUserFromTelemedConfirmationView(
      modifier = Modifier.fillMaxWidth(),
      confirmationTitle = when {
        // isCurrentUser is read during composition, so the title and button text recompose when
        // that state changes.
        isCurrentUser.value -> stringResource(Res.string.confirm_leave_organization_message)
        else -> stringResource(Res.string.confirm_remove_user_organization_message)
      }, buttonTitle = when {
        isCurrentUser.value -> stringResource(Res.string.leave_organization)
        else -> stringResource(Res.string.remove_user)
      }, onDismissClick = remember {
        {
          // This lambda has no remember keys, so it keeps writing to the MutableState given at
          // construction.
          openDeleteUserConfirmationDialog.value = false
        }
      }, onConfirmClick = remember(viewModel, isCurrentUser, navigator) {
        {
          // The dialog stays open until onCompleted runs, and the flag is cleared before any
          // navigation happens.
          viewModel.removeCardiologist(
            onCompleted = {
              openDeleteUserConfirmationDialog.value = false
              when {
                // popUntil removes every screen above the nearest MyTelemedicineCentersListScreen
                // on the stack, while pop removes only the detail screen.
                isCurrentUser.value -> navigator.popUntil { it is MyTelemedicineCentersListScreen }
                else -> navigator.pop()
              }
            }
          )
        }
      },
    )
  }
}
