/*
 * Launches two sibling coroutines in the receiver scope and returns without waiting for them. One
 * runs showChangeAccessDialogs with the snackbar sender and both dialog flags. The other runs
 * observeWindowEvents with the window manager. Because they run concurrently, neither blocks the
 * other, and cancelling the scope stops both.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.window.WindowManager

internal suspend fun CoroutineScope.rootScreenStartupEffect(
    viewModel: RootViewModel,
    snackbarSender: AppSnackbarSenderImpl,
    showChangeAccessNotAvailableDialog: MutableState<Boolean>,
    showAccessOptionChangedDialog: MutableState<Boolean>,
    windowManager: WindowManager,
) {
    launch { showChangeAccessDialogs(viewModel, snackbarSender, showChangeAccessNotAvailableDialog, showAccessOptionChangedDialog) }
    launch { observeWindowEvents(viewModel, windowManager) }
}
