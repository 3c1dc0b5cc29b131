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
import vet.inpulse.app.shared.utils.localSnackbarSender
import vet.inpulse.app.shared.utils.localTopBarState

class TelemedicineCardiologistDetailScreen(
    private val centerId: Uuid,
    private val cardioId: Uuid, private val cardioName: String
) : Screen {

    @Composable
    override fun Content() {

        // rememberScreenModel keeps one view model per screen instance across recompositions, so
        // the ids passed here are read only when it is first created.
        val viewModel = rememberScreenModel { TelemedicineCardiologistDetailViewModel(centerId, cardioId) }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = localSnackbarSender.current

        val cardiologist by viewModel.cardiologist.collectAsState()

        val draftPermission by viewModel.draftPermission.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        // isLoading() and isCurrentUser() are called on each recomposition, so collectAsState
        // depends on them returning the same flow each time.
        val isLoading by viewModel.isLoading().collectAsState()
        val isCurrentUser by viewModel.isCurrentUser().collectAsState()

        // DELETE USER
        var openDeleteUserConfirmationDialog by remember { mutableStateOf(false) }

        // Keyed on the view model, so event handling starts once per model instance and is not
        // restarted by recomposition; it is cancelled when this screen leaves composition.
        LaunchedEffect(viewModel) {
            handleEvents(viewModel, snackbarSender)
        }

        // Runs on every recomposition, so the top bar title and back icon follow this screen while
        // it is shown; the title is the localized label followed by the cardiologist's name.
        localTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.edit_user) + " $cardioName",
            navigationIcon = { TopBarNavigationIcon(navigator) }
        )

        val modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)

        TelemedicineCardiologistDetailView(
            modifier = modifier,
            isLoading = isLoading,
            cardiologist = cardiologist,
            draftPermission = draftPermission,
            hasChanges = hasChanges,
            onPermissionChanged = viewModel::onPermissionChanged,
            onSave = viewModel::onSave,
            onDeleteUser = {
                openDeleteUserConfirmationDialog = true
            }
        )

        // DELETE USER DIALOG CONFIRMATION
        if (openDeleteUserConfirmationDialog) {
            // Dismissing by tapping outside or pressing back only clears the flag; the dialog
            // content receives the same reset so it can close itself after confirming or
            // cancelling.
            Dialog(
                onDismissRequest = {
                    openDeleteUserConfirmationDialog = false
                }
            ) {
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
