/*
 * Shows one owner's profile for viewing and editing as a Voyager screen. Each field is read as
 * state from the view model, and each edit is sent back through its change method. The save and
 * delete actions live in the shared top bar, and back navigation is held behind a discard dialog
 * while there are unsaved changes. Coroutines started in one effect turn view model events into
 * snackbar messages, into a pop after deletion and, only when a receiverId is given, into an
 * OwnerPicked event followed by two pops.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.edit_owner
import zalnenex.app.generated.resources.failed_to_delete_owner
import zalnenex.app.generated.resources.failed_to_load_owner
import zalnenex.app.generated.resources.failed_to_save_owner
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_owner
import zalnenex.app.generated.resources.owner_delete_confirmation
import zalnenex.app.generated.resources.owner_saved
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.patients.PatientProfileScreen
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileNotification
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileViewModel
import vet.inpulse.app.registration.views.owner.OwnerProfileView
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.core.models.model.Gender
import kotlin.uuid.Uuid

/**
 * ownerId builds the view model. A non-null ownerName is written into the name once, as a prefill.
 * A non-null receiverId makes each save report the owner back over the event bus and leave the
 * flow.
 */
class OwnerProfileScreen(
    val ownerId: Uuid,
    private val ownerName: String? = null,
    internal val receiverId: Uuid? = null
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel builds the view model once per screen and keeps it across
        // recompositions, so ownerId is read only when it is first created.
        val viewModel: OwnerProfileViewModel = rememberScreenModel { OwnerProfileViewModel(ownerId) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each collectAsState call recomposes the screen whenever its flow emits, so the form, top
        // bar and dialogs always draw the view model's latest values.
        val name by viewModel.name.collectAsState()
        val gender by viewModel.gender.collectAsState()
        val email by viewModel.email.collectAsState()
        val phone by viewModel.phone.collectAsState()
        val address by viewModel.address.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val patients by viewModel.patients.collectAsState()

        // Keyed on isPersisted, so the title picks edit_owner for an owner that is already stored
        // and new_owner for an unsaved one.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_owner
                else Res.string.new_owner
            }
        }
        // Plain remember, so a pending delete confirmation is dropped if the state is recreated,
        // while the discard dialog flag below is saveable and comes back.
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }
        // Saveable, so after the screen is recreated the prefill is not written a second time over
        // names the user has already typed.
        var initialNameApplied by rememberSaveable { mutableStateOf(false) }

        // Keyed on the view model and ownerId, so the collectors restart only when the owner
        // changes, not on every recomposition. A non-null ownerName is written into the view model
        // only on the first such start, which marks the form as changed.
        LaunchedEffect(viewModel, ownerId) {
            if (!initialNameApplied) {
                ownerName?.let { viewModel.changeName(it) }
                // Set even when ownerName is null, so a later restart of the effect never tries
                // the prefill again.
                initialNameApplied = true
            }
            // Children of the effect's scope, so these collectors are cancelled when the keys
            // change or the screen leaves composition.
            launch { collectSnackbarMessages(viewModel, snackbarSender) }
            launch { collectNavigation(viewModel, navigator) }
            // Without a receiver, saves stay on this screen and only the notifications collector
            // reacts to them.
            if (receiverId != null) {
                launch {
                    collectReceiverEvents(viewModel, eventBus, receiverId, navigator)
                }
            }
        }
        // Both the system back press and the top bar arrow call this, so they share one rule:
        // unsaved changes open the discard dialog, and anything else pops at once.
        fun onBackPressed() {
            if (hasChanges) confirmDiscardChangesDialog.value = true
            else navigator.pop()
        }

        // Enabled only while there are changes. With none, this handler does not take the back
        // press.
        BackHandler(hasChanges) {
            onBackPressed()
        }

        // Called on every recomposition, so the title and the enabled state of the actions follow
        // the current state.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(title),
            navigationIcon = {
                IconButton(
                    modifier = Modifier.testTag("topBarStateOwnerProfileNavBackIconTestTag"),
                    onClick = { onBackPressed() }
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                AnimatedContent(isPersisted) {
                    if (it) {
                        IconButton(onClick = { confirmExamDeleteDialog = true }) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }
                IconButton(
                    modifier = Modifier.testTag("topBarStateOwnerProfileSaveChangesIconTestTag"),
                    onClick = viewModel::save,
                    enabled = hasChanges && validation.isValid
                ) { Icon(Icons.Default.Done, contentDescription = null) }
            }
        )
        // The spinner below is drawn after the form in the same Box, so it overlays the form while
        // loading.
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), Alignment.TopStart) {
            // A null phone is shown as an empty string and a null gender as Gender.UNKNOWN. Each
            // error message comes from passing a validation flag and its message resource to
            // errorMessage.
            OwnerProfileView(
                Modifier.fillMaxSize().testTag("ownerProfileView"),
                nameErrorMessage = errorMessage(validation.nameEmpty, Res.string.name_cannot_be_empty),
                emailErrorMessage = errorMessage(validation.emailInvalid, Res.string.email_text_field_error_message),
                syncErrorMessage = syncError,
                name = name,
                email = email,
                phoneNumber = phone ?: "",
                gender = gender ?: Gender.UNKNOWN,
                address = address,
                patients = patients,
                onNameChanged = viewModel::changeName,
                onEmailChanged = viewModel::changeEmail,
                onPhoneChanged = viewModel::changePhone,
                onGenderChanged = viewModel::changeGender,
                onAddressChanged = viewModel::changeAddress,
                onPatientSelected = { patientId ->
                    navigator.push(PatientProfileScreen(patientId, null, null))
                },
            )
            if (loading) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        if (confirmExamDeleteDialog) {
            // Confirming closes the dialog before calling delete. The result comes back through
            // onDeleted or a failure notification, not from this callback.
            ConfirmDialog(
                title = stringResource(Res.string.owner_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog = false },
                confirmButton = {
                Button(
                    onClick = {
                        confirmExamDeleteDialog = false
                        viewModel.delete()
                    },
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) { Text(stringResource(Res.string.delete_text)) }
                }
            )
        }
        // Dismissing only hides the dialog. Confirming hides it and pops, which throws the unsaved
        // edits away.
        if (confirmDiscardChangesDialog.value) {
            DiscardChangesDialog({ confirmDiscardChangesDialog.value = false }) {
                confirmDiscardChangesDialog.value = false
                navigator.pop()
            }
        }
    }

}

/**
 * Turns each notification into its localized text. The when is used as an expression, so a new
 * notification kind must get a branch here or this stops compiling. It suspends because getString
 * loads the string resource.
 */
internal suspend fun OwnerProfileNotification.getMessage(): String {
    return when (this) {
        OwnerProfileNotification.FailedToDelete -> getString(Res.string.failed_to_delete_owner)
        OwnerProfileNotification.FailedToLoad -> getString(Res.string.failed_to_load_owner)
        OwnerProfileNotification.FailedToSave -> getString(Res.string.failed_to_save_owner)
        OwnerProfileNotification.SavedSuccessfully -> getString(Res.string.owner_saved)
    }
}

/**
 * Shows every notification of the view model in the snackbar, one at a time, with its level.
 */
private suspend fun collectSnackbarMessages(viewModel: OwnerProfileViewModel, snackbarSender: AppSnackbarSender) {
    // Runs until the effect's scope is cancelled. The message text is resolved here for each
    // notification, and the level is taken from the notification itself.
    viewModel.notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = notification.getMessage(),
                    level = notification.level,
                )
            )
        )
    }
}

/**
 * Leaves the profile once the owner is deleted.
 */
private suspend fun collectNavigation(viewModel: OwnerProfileViewModel, navigator: Navigator) {
    // Each emission pops exactly one screen, which is this profile.
    viewModel.onDeleted.collect {
        navigator.pop()
    }
}

/**
 * Hands each saved owner back to the screen that asked for it, then leaves both this profile and
 * the list it was opened from.
 */
private suspend fun collectReceiverEvents(
    viewModel: OwnerProfileViewModel,
    eventBus: RegistrationAppEventBus,
    receiverId: Uuid,
    navigator: Navigator,
) {
    // The event is sent before either pop, so the owner id is already on the bus when the
    // navigation happens.
    viewModel.onSaved.collect { ownerId ->
        eventBus.sendEvent(RegistrationAppEvent.OwnerPicked(receiverId = receiverId, id = ownerId))
        // Two pops: with a stack of receiver, owner list and this profile, the first pop removes
        // this profile and the second removes the list, leaving the receiver on top.
        navigator.pop()
        navigator.pop()
    }
}
