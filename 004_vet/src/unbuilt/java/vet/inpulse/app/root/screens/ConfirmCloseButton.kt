/*
 * Renders an error-coloured button that completes a pending close. If logout started the close, it
 * signs out and clears both the logout flag and the blocking-dialog flag. Otherwise it closes the
 * window.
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
import vet.inpulse.app.shared.window.WindowController

@Composable
private fun ConfirmCloseButton(
    isClosingFromLogout: MutableState<Boolean>,
    viewModel: RootViewModel,
    isShowingCannotCloseDueAcquisitionOrAnalysisDialog: MutableState<Boolean>,
    windowController: WindowController,
) {
    // Every captured value is a key, so passing a new holder or controller yields a fresh lambda
    // instead of one holding stale references.
    val onClick = remember(
        isClosingFromLogout,
        viewModel,
        isShowingCannotCloseDueAcquisitionOrAnalysisDialog,
        windowController,
    ) {
        {
            if (isClosingFromLogout.value) {
                viewModel.signOut()
                // Reset after sign-out so that a later plain close is not treated as a logout.
                isClosingFromLogout.value = false
                isShowingCannotCloseDueAcquisitionOrAnalysisDialog.value = false
            } else {
                windowController.close()
            }
        }
    }

    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        Text(Strings.Ui.closeApplication)
    }
}
