package vet.inpulse.app.phrase_bank.screens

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

    @Composable
    override fun Content() {
        // ViewModels
        val vm = rememberScreenModel { PhraseBankDetailViewModel(phraseId, receiver?.usage) }
        val eventBus: EcgAnalysisEventBus = koinInject()

        // Navigation and messaging
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Entities
        val phraseText = vm.phraseText.collectAsState()
        val phraseTag = vm.phraseTag.collectAsState()
        val phraseLabels = vm.phraseLabels.collectAsState()

        // State
        val validation = vm.validationState.collectAsState()
        val hasChanges = vm.hasChanges.collectAsState()
        // Deleting is offered only for a phrase that is already persisted.
        val isPersisted = vm.isPersisted().collectAsState()
        val openDeletePhraseConfirmationDialog = remember { mutableStateOf(false) }
        // The discard dialog is rememberSaveable, so it survives recreation of the screen. The
        // delete dialog above uses plain remember and closes in that case.
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }

        // Side effects
        LaunchedEffect(vm) {
            // When a receiver is present, its non-null values override what the view model loaded,
            // and the phrase argument is ignored. The phrase text is applied only when there is no
            // receiver.
            receiver?.let { r ->
                r.text?.let { phraseText ->
                    vm.postUpdate(TextPhraseRequest(phraseText))
                }

                r.tagId?.let { phraseTag ->
                    vm.postUpdate(TagPhraseRequest(phraseTag))
                }

                // An empty label list is never posted, so it cannot clear the labels the view
                // model already holds.
                if (r.labelIds.isNotEmpty()) {
                    vm.postUpdate(LabelsPhraseRequest(r.labelIds))
                }
            } ?: run {
                phrase?.let { phraseText ->
                    vm.postUpdate(TextPhraseRequest(phraseText))
                    // phrase is non-null here because this line runs inside the let block.
                    navigator.updateTopBarTitle(phrase) // Ensure that title is updated
                }
            }

            // collect suspends for as long as this effect runs, so the updates above must be
            // posted before it. Any code placed after it would never run. Because the effect is
            // keyed on vm, the updates are posted once per view model, not on every recomposition.
            vm.events.collect { event ->
                when (event) {
                    // Only these three event kinds reach the shared bus. Every other event from
                    // the view model is dropped here.
                    FavouritePhraseUpdateEvent -> eventBus.publish(event)
                    is PhraseUsedEvent -> eventBus.publish(event)
                    is PhraseUsageChange -> eventBus.publish(event)
                    else -> {}
                }
            }
        }

        // Discard changes dialog
        fun onBackPressed() {
            if (hasChanges.value) {
                confirmDiscardChangesDialog.value = true
            } else {
                navigator.pop()
            }
        }

        // The handler is enabled only while there are unsaved changes. Without changes, the
        // navigator handles back as usual and the screen pops without a prompt.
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
                    IconButton(
                        onClick = { openDeletePhraseConfirmationDialog.value = true },
                        content = deleteIconContent()
                    )
                }
                IconButton(
                    enabled = hasChanges.value && validation.value.isValid(),
                    onClick = vm::save,
                    content = saveIconContent()
                )
            }
        )

        // The FAB is hidden while this screen is shown. Its empty text and null icon are never
        // displayed.
        LocalFabState.currentOrThrow.setFab {
            fab(visible = false, expanded = false, fabText = "", imageVector = null)
        }

        // Screen body
        PhraseBankDetailsView(
            modifier = Modifier.fillMaxSize(),
            text = phraseText.value,
            tag = phraseTag.value,
            labels = phraseLabels.value,
            validationState = validation.value,
            onTextChange = vm::updateText,
            onTagChange = vm::updateTag,
            onLabelsChange = vm::updateLabels
        )

        if (openDeletePhraseConfirmationDialog.value) {
            // Confirming starts the delete and pops the screen right away, without waiting for the
            // delete to finish.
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
 * The when is used as an expression, so a new PhraseBankDetailNotification variant only compiles
 * once it gets a message here. The function suspends because getString reads string resources.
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
