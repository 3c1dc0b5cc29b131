/*
 * Voyager screen for viewing and editing one phrase-bank entry. It feeds a
 * PhraseBankDetailViewModel's state flows into PhraseBankDetailsView and the shared top bar, and
 * sends edits back through the view model's update methods. Save and delete start from top-bar
 * buttons. Delete goes through a confirmation dialog first. A LaunchedEffect turns view-model
 * notifications into snackbars, and turns saved phrase ids into a PhrasePicked event for the
 * optional receiver before closing the screen. Leaving with unsaved changes opens a discard dialog
 * instead of popping straight away.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.please_confirm_the_deletion_of_this_phrase
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.phrase_details

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailViewModel
import vet.inpulse.app.phrase_bank.views.PhraseBankDetailsView
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.DiscardChangesDialog
import zalnenex.app.generated.resources.failed_to_delete_phrase
import zalnenex.app.generated.resources.failed_to_load_phrase
import zalnenex.app.generated.resources.failed_to_save_phrase
import zalnenex.app.generated.resources.phrase_is_empty
import zalnenex.app.generated.resources.phrase_label_is_invalid
import zalnenex.app.generated.resources.phrase_no_label_selected
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailNotification

/**
 * Screen that allows to see and edit details of an existing [phrase].
 * @param phrase Current phrase to display and edit
 * @param phraseId Unique identification of the phrase to show
 */
class PhraseBankDetailsScreen(
    private val phrase: String?,
    private val phraseId: Uuid,
    private val receiver: PhraseReceiver?,
) : Screen {

    /**
     * Rebuilds the whole screen from view-model state on each recomposition. It also reconfigures
     * the shared top bar and FAB every time, so those settings hold only while this screen is
     * composed.
     */
    @Composable
    override fun Content() {
        // ViewModels
        // The phrase argument pre-fills the text of a new phrase, e.g. the search typed in the
        // list. It is applied once, when the view model is created, so retained edits are kept.
        val vm = rememberScreenModel {
            // When there is no receiver, the view model gets a null usage.
            PhraseBankDetailViewModel(phraseId, receiver?.usage).also { model ->
                phrase?.let { phraseText ->
                    model.updateText(phraseText)
                }
            }
        }
        // Resolved from Koin. It is used only to notify the receiver after a successful save.
        val eventBus: EcgAnalysisEventBus = koinInject()

        // Navigation and messaging
        val navigator = LocalNavigator.currentOrThrow
        // The sender is captured here so the suspending collector below can post snackbars without
        // reading composition locals.
        val snackbarSender = LocalSnackbarSender.current

        // Entities
        val phraseText = vm.phraseText.collectAsState()
        val phraseTag = vm.phraseTag.collectAsState()
        val phraseLabels = vm.phraseLabels.collectAsState()

        // State
        val validation = vm.validationState.collectAsState()
        val hasChanges = vm.hasChanges.collectAsState()
        // This value decides whether the delete action appears. A phrase that has not been stored
        // yet cannot be deleted.
        val isPersisted = vm.isPersisted().collectAsState()
        // The delete-dialog flag uses remember, so it resets when state is restored. The discard
        // flag below uses rememberSaveable, so it survives that.
        val openDeletePhraseConfirmationDialog = remember { mutableStateOf(false) }
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }

        // Side effects
        LaunchedEffect(vm) {
            // Notifications are shown for as long as the screen is composed.
            launch {
                // This collector runs in a child coroutine because the savedPhraseIds collect
                // below suspends the effect for as long as it lives. Inline, one collect would
                // block the other.
                vm.notifications.collect { notification ->
                    snackbarSender.send(
                        AppNotificationContent(
                            AppSnackbarVisuals(notification.getMessage(), level = notification.level)
                        )
                    )
                }
            }

            // A saved phrase is handed to the receiver, if any, and the details close.
            vm.savedPhraseIds.collect { savedPhraseId ->
                receiver?.let { r ->
                    eventBus.sendEvent(
                        EcgAnalysisAppEvent.PhrasePicked(
                            receiverId = r.receiverId,
                            phraseId = savedPhraseId,
                            usage = r.usage?.defaultLabel
                        )
                    )
                }
                // The pop happens on every saved id, whether or not a receiver exists. Saving
                // therefore always closes the details.
                navigator.pop()
            }
        }

        // Discard changes dialog
        fun onBackPressed() {
            // hasChanges is read when the function is called, not when it is defined. It reflects
            // the latest edits.
            if (hasChanges.value) {
                confirmDiscardChangesDialog.value = true
            } else {
                navigator.pop()
            }
        }

        // Back is intercepted only while there are unsaved changes. Otherwise the navigator's
        // default back handling pops the screen. The top-bar arrow always goes through
        // onBackPressed.
        BackHandler(hasChanges.value) { onBackPressed() }

        // State management
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.phrase_details),
            navigationIcon = {
                IconButton(
                    onClick = { onBackPressed() },
                    content = backIconContent()
                )
            },
            actions = {
                if (isPersisted.value) {
                    // Shown only for persisted phrases. Saving is enabled only when there are
                    // changes and validation passes.
                    IconButton(
                        onClick = { openDeletePhraseConfirmationDialog.value = true },
                        content = deleteIconContent()
                    )
                }
                IconButton(
                    enabled = hasChanges.value && validation.value.isValid,
                    onClick = vm::save,
                    content = saveIconContent()
                )
            }
        )

        // The FAB is hidden while this screen is shown.
        LocalFabState.currentOrThrow.setFab(null)

        // Screen body
        PhraseBankDetailsView(
            modifier = Modifier.fillMaxSize(),
            phrase = phraseText.value,
            phraseTag = phraseTag.value,
            phraseLabels = phraseLabels.value,
            validationState = validation.value,
            onPhraseChanged = vm::updateText,
            onPhraseTagChanged = vm::updateTag,
            onPhraseLabelsChanged = vm::updateLabels
        )

        // Confirming calls vm.delete() and pops at once, without waiting for the deletion to
        // finish.
        if (openDeletePhraseConfirmationDialog.value) {
            AlertDialog(
                onDismissRequest = { openDeletePhraseConfirmationDialog.value = false },
                confirmButton = {
                    Button(
                        onClick = { vm.delete(); navigator.pop(); },
                        content = confirmDeleteContent()
                    )
                },
                dismissButton = {
                    TextButton(onClick = {
                        openDeletePhraseConfirmationDialog.value = false
                    }, content = cancelContent())
                },
                title = deleteDialogTitleContent()
            )
        }

        // Confirming clears the flag before popping. Dismissing keeps the screen and all edits as
        // they were.
        if (confirmDiscardChangesDialog.value) {
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog.value = false },
                onConfirm = {
                    confirmDiscardChangesDialog.value = false
                    navigator.pop()
                }
            )
        }
    }
}

/**
 * Maps each notification to a localized message. It is suspend because getString loads resources
 * asynchronously. The when has no else branch, so adding a notification case requires a matching
 * entry here.
 */
private suspend fun PhraseBankDetailNotification.getMessage(): String {
    return when (this) {
        PhraseBankDetailNotification.FailedToDelete -> getString(Res.string.failed_to_delete_phrase)
        PhraseBankDetailNotification.FailedToLoad -> getString(Res.string.failed_to_load_phrase)
        PhraseBankDetailNotification.FailedToSave -> getString(Res.string.failed_to_save_phrase)
        PhraseBankDetailNotification.InvalidLabel -> getString(Res.string.phrase_label_is_invalid)
        PhraseBankDetailNotification.PhraseIsEmpty -> getString(Res.string.phrase_is_empty)
        PhraseBankDetailNotification.NoLabelSelected -> getString(Res.string.phrase_no_label_selected)
    }
}

/**
 * Icon helpers return composable lambdas so IconButton can take them as content. Their
 * descriptions are null.
 */
private fun backIconContent(): @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

/**
 * Content for the delete action, which is shown only for persisted phrases.
 */
private fun deleteIconContent(): @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = null)
}

/**
 * Content for the save action, enabled only when there are valid pending changes.
 */
private fun saveIconContent(): @Composable () -> Unit = {
    Icon(Icons.Default.Check, contentDescription = null)
}

/**
 * The RowScope receiver matches the content slot of Button and TextButton in the delete dialog.
 */
private fun confirmDeleteContent(): @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.delete))
}

/**
 * Label for the dialog's dismiss button, which only closes the dialog.
 */
private fun cancelContent(): @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.cancel))
}

/**
 * Title of the delete confirmation dialog. The string is resolved when the dialog composes.
 */
private fun deleteDialogTitleContent(): @Composable () -> Unit = {
    Text(stringResource(Res.string.please_confirm_the_deletion_of_this_phrase))
}
