/*
 * Renders an error-coloured logout button. When the view model reports acquisitions or analyses,
 * logout is deferred: the close is marked as logout-driven, the cannot-close dialog is shown and
 * the logout confirmation is hidden. Otherwise it signs out at once.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vet.inpulse.app.root.viewModels.RootViewModel

@Composable
private fun LogoutButton(
    viewModel: RootViewModel,
    isClosingFromLogout: MutableState<Boolean>,
    isShowingCannotCloseDueAcquisitionOrAnalysisDialog: MutableState<Boolean>,
    isShowingLogoutConfirmationDialog: MutableState<Boolean>
) {
    val onClick = remember(
        viewModel,
        isClosingFromLogout,
        isShowingCannotCloseDueAcquisitionOrAnalysisDialog,
        isShowingLogoutConfirmationDialog
    ) {
        {
            if (viewModel.hasAcquisitionsOrAnalyses()) {
                // ConfirmCloseButton reads this flag to sign out instead of closing the window
                // when the user confirms.
                isClosingFromLogout.value = true
                isShowingCannotCloseDueAcquisitionOrAnalysisDialog.value = true
                // Hidden so that only the blocking dialog stays on screen.
                isShowingLogoutConfirmationDialog.value = false
            } else {
                viewModel.signOut()
            }
        }
    }

    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        Text(Strings.Ui.logout)
    }
}
