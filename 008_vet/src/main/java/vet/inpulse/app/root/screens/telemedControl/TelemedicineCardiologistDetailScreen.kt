/*
 * Shows one cardiologist of a telemedicine center so the user can change their permission or
 * remove them from the center. Content creates a screen model keyed by the center and cardiologist
 * ids, collects its state flows and hands them, together with the model's callbacks, to the detail
 * view. A launched effect keeps turning the model's notifications into snackbars, using getMessage
 * to pick each text. Removal goes through a confirmation dialog whose open flag lives in the
 * screen. The dialog's success callback both clears that flag and navigates.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_user

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineCardiologistDetailView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import cafe.adriel.voyager.navigator.Navigator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.confirm_leave_organization_message
import zalnenex.app.generated.resources.confirm_remove_user_organization_message
import zalnenex.app.generated.resources.leave_organization
import zalnenex.app.generated.resources.remove_user
import vet.inpulse.app.shared.utils.TopBarNavigationIcon
import zalnenex.app.generated.resources.error_invalid_permission_type
import zalnenex.app.generated.resources.error_loading_cardiologists
import zalnenex.app.generated.resources.error_telemedicine_center_not_found
import zalnenex.app.generated.resources.error_user_last_admin
import zalnenex.app.generated.resources.error_user_not_found
import zalnenex.app.generated.resources.error_user_not_in_center
import zalnenex.app.generated.resources.not_a_admin
import zalnenex.app.generated.resources.permission_updated_successfully
import zalnenex.app.generated.resources.success_user_removed
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailNotification

/**
 * The title uses cardioName, which the caller passes in, rather than the loaded cardiologist, so
 * the title never waits on the model.
 */
class TelemedicineCardiologistDetailScreen(
    private val centerId: Uuid,
    private val cardioId: Uuid, private val cardioName: String
) : Screen {

    @Composable
    override fun Content() {

        // rememberScreenModel keeps a single model for this screen across recompositions, so the
        // ids are only read when that model is first created.
        val viewModel = rememberScreenModel { TelemedicineCardiologistDetailViewModel(centerId, cardioId) }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each collected flow becomes Compose state, and any new value recomposes Content with it.
        val cardiologist by viewModel.cardiologist.collectAsState()

        val draftPermission by viewModel.draftPermission.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        val isLoading by viewModel.isLoading.collectAsState()
        val isCurrentUser by viewModel.isCurrentUser.collectAsState()

        // DELETE USER
        var openDeleteUserConfirmationDialog by remember { mutableStateOf(false) }

        // Keying on viewModel starts the collection once, not on every recomposition. handleEvents
        // keeps suspending while the flow is open and is cancelled when Content leaves the
        // composition.
        LaunchedEffect(viewModel) {
            handleEvents(viewModel, snackbarSender)
        }

        // The top bar is set again on every composition. The title is the localized edit-user text
        // followed by a space and the name, so a name of "Lee" gives the text plus " Lee".
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.edit_user) + " $cardioName",
            navigationIcon = { TopBarNavigationIcon(navigator) }
        )

        // The modifier fills the screen and adds 16 dp on the left and right only, with no
        // vertical padding.
        val modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)

        // onRemoveCardiologist only raises the dialog flag. Nothing is removed until the dialog's
        // confirm button calls the model.
        TelemedicineCardiologistDetailView(
            modifier = modifier,
            isLoading = isLoading,
            cardiologist = cardiologist,
            draftPermission = draftPermission,
            hasChanges = hasChanges,
            onPermissionSelected = viewModel::onPermissionSelected,
            onSaveRequest = viewModel::savePermissionChanges,
            onRemoveCardiologist = {
                openDeleteUserConfirmationDialog = true
            }
        )

        // DELETE USER DIALOG CONFIRMATION
        if (openDeleteUserConfirmationDialog) {
            // Dismissing by tapping outside or pressing back only clears the flag, so no removal
            // starts.
            Dialog(
                onDismissRequest = {
                    openDeleteUserConfirmationDialog = false
                }
            ) {
                // The closer is passed as a lambda because the child cannot write the screen's
                // remembered flag directly.
                TelemedicineCardiologistDeleteDialogContent(
                    viewModel = viewModel,
                    isCurrentUser = isCurrentUser,
                    navigator = navigator,
                    openDeleteUserConfirmationDialogChanger = { openDeleteUserConfirmationDialog = false }
                )
            }
        }
    }
}

/**
 * The body shows the title text above a row with the cancel and confirm buttons, aligned to the
 * end. Both actions are left to the caller, so this view neither closes itself nor removes anyone.
 */
@Composable
fun RemoveUserFromTelemedConfirmationView(
    modifier: Modifier = Modifier,
    title: String,
    buttonTitle: String,
    onCancelRemoveUserRequest: () -> Unit,
    onConfirmRemoveUserRequest: () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = title)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel uses a text button and its label always comes from the shared cancel
                // resource. Only the confirm button's label is supplied by the caller.
                TextButton(
                    onClick = onCancelRemoveUserRequest
                ) {
                    Text(stringResource(Res.string.cancel))
                }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = onConfirmRemoveUserRequest
                ) {
                    Text(buttonTitle)
                }
            }
        }
    }
}

/**
 * The when is used as an expression without an else, so it must cover every notification. If a new
 * notification is added without a text here, compilation fails instead of showing a blank
 * snackbar. The function is suspend because getString loads the localized string asynchronously.
 */
suspend fun TelemedicineCardiologistDetailNotification.getMessage(): String =
    getString(
        when (this) {
            // Success and failure cases share this table. Their visual difference comes from the
            // notification's level, which handleEvents applies, not from the text chosen here.
            TelemedicineCardiologistDetailNotification.PermissionUpdated -> Res.string.permission_updated_successfully
            TelemedicineCardiologistDetailNotification.CardiologistRemoved -> Res.string.success_user_removed
            TelemedicineCardiologistDetailNotification.NotAnAdmin -> Res.string.not_a_admin
            TelemedicineCardiologistDetailNotification.LastAdmin -> Res.string.error_user_last_admin
            TelemedicineCardiologistDetailNotification.InvalidPermission -> Res.string.error_invalid_permission_type
            TelemedicineCardiologistDetailNotification.FailedToLoad -> Res.string.error_loading_cardiologists
            TelemedicineCardiologistDetailNotification.CenterNotFound -> Res.string.error_telemedicine_center_not_found
            TelemedicineCardiologistDetailNotification.UserNotInCenter -> Res.string.error_user_not_in_center
            TelemedicineCardiologistDetailNotification.CardiologistNotFound -> Res.string.error_user_not_found
        }
    )

/**
 * Leave or remove confirmation: the wording follows whether the shown cardiologist is the
 * signed-in user. The dialog closes and navigation happens only once the removal succeeded.
 */
@Composable
private fun TelemedicineCardiologistDeleteDialogContent(
    viewModel: TelemedicineCardiologistDetailViewModel,
    isCurrentUser: Boolean,
    navigator: Navigator,
    openDeleteUserConfirmationDialogChanger: () -> Unit
) {
    // The same closer serves as the cancel action, so cancelling and a successful removal both end
    // with the flag cleared.
    RemoveUserFromTelemedConfirmationView(
        modifier = Modifier.fillMaxWidth(),
        title = if (isCurrentUser) stringResource(Res.string.confirm_leave_organization_message)
        else stringResource(Res.string.confirm_remove_user_organization_message),
        buttonTitle = if (isCurrentUser) stringResource(Res.string.leave_organization)
        else stringResource(Res.string.remove_user),
        onCancelRemoveUserRequest = openDeleteUserConfirmationDialogChanger,
        onConfirmRemoveUserRequest = {
            viewModel.removeCardiologist(
                onSuccess = {
                    openDeleteUserConfirmationDialogChanger()
                    // Leaving pops back to the centers list, since this center's screens are no
                    // longer reachable; removing someone else only leaves the detail screen.
                    if (isCurrentUser) navigator.popUntil { it is MyTelemedicineCentersListScreen }
                    else navigator.pop()
                }
            )
        }
    )
}

/**
 * Shows each notification of the view model as a snackbar at the notification's own level.
 */
private suspend fun handleEvents(
    viewModel: TelemedicineCardiologistDetailViewModel,
    snackbarSender: AppSnackbarSender
) {
    // Notifications are handled one at a time in the order they arrive. Each message is resolved
    // before its snackbar is sent, and collection runs until the launched effect is cancelled.
    viewModel.notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
        )
    }
}
