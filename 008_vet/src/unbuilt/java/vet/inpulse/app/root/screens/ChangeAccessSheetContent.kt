/*
 * Renders the change-access picker inside a sheet whose height is a fraction of the available
 * space. It passes the current and available access options from the authenticated state to the
 * picker. Picking an option asks the view model to switch access, then closes the dialog and the
 * drawer. Dismissing the picker only closes the dialog.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.root.views.ChangeAccessView
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.window.DialogController

internal class ChangeAccessSheetContent(
  private val dialogHeightFraction: Float,
  private val vs: RootViewState,
  private val changeAccessDialogController: DialogController,
  private val viewModel: RootViewModel,
  private val scope: CoroutineScope,
  private val drawerState: DrawerState,
) {
  @Composable
  public operator fun invoke() {
    ChangeAccessView(
      modifier = Modifier.fillMaxWidth().fillMaxHeight(dialogHeightFraction).padding(vertical = 8.dp),
      selected = (vs as RootViewState.Authenticated.AccessSelected).selected,
      options = (vs as RootViewState.Authenticated.AccessSelected).options,
      closeDialog = remember(changeAccessDialogController) {
        // Bound reference to close, kept while the same controller instance is passed.
        changeAccessDialogController::close
      },
      onAccessSelected = remember(viewModel, changeAccessDialogController, scope, drawerState) {
        { access: AccessOption ->
          viewModel.changeAccess(access)
          // The access change is requested first, then the dialog closes, then closing the drawer
          // is requested through scope.
          changeAccessDialogController.close()
          closeDrawer(scope, drawerState)
        }
      }
    )
  }
}
