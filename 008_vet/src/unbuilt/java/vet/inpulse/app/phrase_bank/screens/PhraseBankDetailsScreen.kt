package vet.inpulse.app.phrase_bank.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.phrase_details
import zalnenex.app.generated.resources.please_confirm_the_deletion_of_this_phrase
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailViewModel
import vet.inpulse.app.phrase_bank.views.PhraseBankDetailsView
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.DiscardChangesDialog

/**
 * Screen for displaying and editing the details of a single phrase.
 *
 * Features:
 * - Edit the phrase text and tag
 * - Validation for required fields
 * - Delete functionality
 * - Change detection with discard confirmation dialog
 *
 * @property phrase Initial phrase text applied to the view model when the screen starts
 * @property phraseId Identifier of the phrase
 * @property receiver Optional receiver of the phrase
 */
class PhraseBankDetailsScreen(
    private val phrase: String?,
    private val phraseId: Uuid,
    val receiver: PhraseReceiver?
) : Screen {
    @Composable
    override fun Content() {
        // Screen model for managing UI state
        val vm = rememberScreenModel { PhraseBankDetailViewModel(phraseId) }
        
        // ECG analysis event bus
        val eventBus = koinInject<EcgAnalysisEventBus>()
        
        // Navigator for screen navigation
        val navigator = LocalNavigator.currentOrThrow

        // Read during composition because composition locals are not accessible inside the
        // collector coroutines.
        val snackbarSender = LocalSnackbarSender.current
        
        // Collect state from ViewModel
        val phraseText by vm.phraseText.collectAsState()
        val phraseTag by vm.phraseTag.collectAsState()
        val validation by vm.validationState.collectAsState()
        val hasChanges by vm.hasChanges.collectAsState()
        
        // Dialog visibility states
        val openDeletePhraseConfirmationDialog = remember { mutableStateOf(false) }
        // Unlike the delete dialog's flag, this flag is saveable, so an open discard prompt
        // survives configuration changes and state restoration.
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }
        
        // Apply the initial phrase and start the collectors
        LaunchedEffect(vm) {
            // Apply initial phrase if provided
            phrase?.let { vm.updatePhrase(it) }
            
            // Each collector runs in its own child coroutine, so one suspending collect does not
            // block the others. All three are cancelled when the effect leaves composition or the
            // view model instance changes.
            launch { vm.collectEvents(this@PhraseBankDetailsScreen, eventBus, navigator) }
            launch { vm.collectNavigation(navigator) }
            launch { vm.collectSnackbar(snackbarSender) }
        }
        
        // Handle back press with change detection
        BackHandler(hasChanges) {
            // The handler is only enabled while there are unsaved changes. Without changes, back
            // presses fall through to the default handling instead of reaching this block.
            if (hasChanges) {
                confirmDiscardChangesDialog.value = true
            } else {
                navigator.pop()
            }
        }
        
        // Set on every recomposition, so the actions always reflect the current change and
        // validation state.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(Res.string.phrase_details),
            navigationIcon = {
                // Back button with change detection
                IconButton({
                    // This mirrors the system back handling, so both routes ask for confirmation
                    // before unsaved edits are dropped.
                    if (hasChanges) {
                        confirmDiscardChangesDialog.value = true
                    } else {
                        navigator.pop()
                    }
                }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            },
            actions = {
                // Top bar actions: Delete (only for existing phrases) and Save
                if (vm.isEditing) {
                    // Delete button visible only when editing existing phrase
                    IconButton({
                        // Deleting only opens a confirmation dialog. The deletion itself runs from
                        // that dialog's confirm button.
                        openDeletePhraseConfirmationDialog.value = true
                    }) {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = null
                        )
                    }
                }
                IconButton(
                    {
                        // Saving is allowed only when something changed and validation passes, so
                        // an unchanged or invalid phrase cannot be saved.
                        vm.savePhraseAndNavigate()
                    },
                    enabled = hasChanges && validation.isValid
                ) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null
                    )
                }
            }
        )
        
        // Returning null leaves this screen without a floating action button.
        LocalFabState.currentOrThrow.setFab {
            // Hide FAB on this screen
            null
        }
        
        // Main content
        PhraseBankDetailsView(
            modifier = Modifier.fillMaxSize(),
            phraseText = phraseText,
            phraseTag = phraseTag,
            validationState = validation,
            onPhraseChanged = vm::updatePhraseText,
            onTagChanged = vm::updatePhraseTag
        )

        // Delete confirmation dialog
        if (openDeletePhraseConfirmationDialog.value) {
            AlertDialog(
                onDismissRequest = {
                    openDeletePhraseConfirmationDialog.value = false
                },
                confirmButton = {
                    TextButton({
                        // Delete phrase and navigate back
                        vm.deletePhraseAndNavigate()
                        // The screen is popped here, in the same click, right after deletion is
                        // requested.
                        navigator.pop()
                    }) {
                        Text(stringResource(Res.string.delete))
                    }
                },
                dismissButton = {
                    TextButton({
                        openDeletePhraseConfirmationDialog.value = false
                    }) {
                        Text(stringResource(Res.string.cancel))
                    }
                },
                title = {
                    Text(stringResource(Res.string.please_confirm_the_deletion_of_this_phrase))
                }
            )
        }
        
        // Discard changes confirmation dialog
        if (confirmDiscardChangesDialog.value) {
            // Dismissing only clears the flag and keeps the edits. Confirming clears the flag
            // before popping, so the saved flag is not left set.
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
