/*
 * Shows a form for creating or editing one establishment, identified by establishmentId. The
 * screen reads its view model's state flows, draws them through a shared profile view, and sends
 * each edit back to the matching change method. One launched effect fills in the name once, then
 * collects the view model's snackbar, back-navigation and saved-establishment events. When
 * receiverId is set, the saved record goes over the event bus to that receiver. Local flags drive
 * the delete, remove-logo, logo-preview and discard dialogs, and the pick, decode and crop flow
 * for a new logo.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.koin.compose.koinInject
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import coil3.compose.AsyncImage
import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.crop
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.edit_establishment
import zalnenex.app.generated.resources.establishment_delete_confirmation
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_establishment
import zalnenex.app.generated.resources.select_image
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.readBytes
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.registration.views.establishment.EstablishmentProfileView
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog

@OptIn(ExperimentalUuidApi::class)
class EstablishmentProfileScreen(
    val establishmentId: Uuid,
    private val establishmentName: String?,
    private val receiverId: Uuid?,
) : Screen {

    /**
     * Voyager keys a screen's models and saved state by this value. Including establishmentId
     * gives each establishment its own entry, so two screens for the same id share one key.
     */
    override val key: ScreenKey = "EstablishmentProfileScreen+$establishmentId"

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalResourceApi::class)
    @Composable
    override fun Content() {
        // The view model is created once per screen key with this establishmentId and is reused
        // across recompositions.
        val viewModel = rememberScreenModel { EstablishmentProfileViewModel(establishmentId) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val scope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each flow is collected as Compose state, so any emission from the view model recomposes
        // Content with the new value.
        val loading by viewModel.loading.collectAsState()
        val name by viewModel.name.collectAsState()
        val address by viewModel.address.collectAsState()
        val refId by viewModel.registration.collectAsState()
        val legalName by viewModel.legalName.collectAsState()
        val phone by viewModel.phone.collectAsState()
        val logoState by viewModel.logoState.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        // Top bar title
        val title by remember(isPersisted) {
            // When isPersisted changes from false to true, the remember key changes and the title
            // becomes the edit string without leaving the screen.
            derivedStateOf {
                // Title: Edit establishment / New establishment
                if (isPersisted) Res.string.edit_establishment else Res.string.new_establishment
            }
        }

        // Logo management
        val imageCropper = rememberImageCropper()
        // cropState is non-null only while a crop call below is waiting for the user. It is what
        // opens ImageCropperDialog at the end of Content.
        val cropState = imageCropper.cropState

        // Dialogs
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        // A non-null file opens the progress dialog that decodes and crops it. It is set back to
        // null after every attempt, whether it succeeds, fails or is cancelled.
        var selectedImageForLogo by remember { mutableStateOf<PlatformFile?>(null) }
        var expandImage by remember { mutableStateOf(false) }
        // Only this flag survives configuration changes through rememberSaveable. The other dialog
        // flags reset to false when the state is recreated.
        var confirmDiscardChangesDialog by rememberSaveable {
            mutableStateOf(false)
        }
        var openConfirmRemoveLogoDialog by remember { mutableStateOf(false) }

        // Image selection
        val filePickerLauncher =
            rememberFilePickerLauncher(
                type = FileKitType.Image,
                mode = FileKitMode.Single,
                title = stringResource(Res.string.select_image),
            ) { file ->
                selectedImageForLogo = file
            }

        // Set once the passed-in name has been applied, and kept across rotation and back stack
        var namePrefilled by rememberSaveable { mutableStateOf(false) }

        // Initial name and collection of the view model events
        LaunchedEffect(viewModel) {
            // The name passed in prefills a new record. The saved flag makes this happen only
            // once, so later edits are not overwritten when the effect runs again.
            if (establishmentName != null && !namePrefilled) {
                // This runs only for the first run of the effect that receives a name. If the view
                // model is recreated, a passed-in name is not applied again.
                viewModel.changeName(establishmentName)
            }
            // The flag is set even when no name was passed, so later runs never prefill.
            namePrefilled = true

            // These collectors are children of the effect. They are cancelled when Content leaves
            // composition or when the viewModel key changes.
            launch {
                viewModel.snackbarMessages.collect { messageKey ->
                    snackbarSender.show(getString(messageKey))
                }
            }
            launch {
                viewModel.navigateBack.collect {
                    // Every navigateBack emission pops this screen once.
                    navigator.pop()
                }
            }

            // Without a receiverId, savedEstablishment is not collected by this screen, and the
            // screen stays open after a save unless the view model also emits navigateBack.
            if (receiverId != null) {
                launch {
                    // Forward the saved establishment to the screen that opened this one
                    viewModel.savedEstablishment.collect { establishment ->
                        eventBus.send(receiverId, establishment)
                        // The pop runs after send returns, so the receiver is handed the
                        // establishment before this screen leaves the stack.
                        navigator.pop()
                    }
                }
            }
        }

        // Asks for confirmation before leaving with unsaved changes
        fun onBackPressed() {
            // The function is redefined on each composition, so it reads the latest hasChanges.
            // With no changes it pops at once; otherwise it only opens the discard dialog.
            if (hasChanges) {
                confirmDiscardChangesDialog = true
            } else {
                navigator.pop()
            }
        }

        // Interception du bouton retour pour afficher la dialogue et confirmation si changements non enregistrés
        BackHandler(hasChanges, ::onBackPressed)

        // Top bar
        LocalTopBarState.currentOrThrow.properties(
            stringResource(title),
            navigationAction = {
                IconButton(onClick = { onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                }
            },
            endContent = {
                if (isPersisted) {
                    // Delete is offered only for persisted records. The save button beside it is
                    // enabled only when hasChanges is true and the name is not empty, so a new
                    // record with a blank name cannot be saved.
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Rounded.Delete, contentDescription = null)
                    }
                }
                IconButton(
                    onClick = { viewModel.save() },
                    enabled = hasChanges && !validation.nameEmpty,
                ) {
                    Icon(Icons.Rounded.Check, contentDescription = null)
                }
            }
        )

        // Content
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Arguments are positional and must follow EstablishmentProfileView's parameter order.
            // The upload percent is non-null only in the Uploading state; in every other logo
            // state it is passed as null.
            EstablishmentProfileView(
                Modifier.fillMaxSize(),
                errorMessage(validation.nameEmpty, Res.string.name_cannot_be_empty),
                syncError,
                name,
                legalName,
                phone,
                refId,
                address,
                logoState,
                (logoState as? LogoState.Uploading)?.percent,
                filePickerLauncher::launch,
                { openConfirmRemoveLogoDialog = true },
                viewModel::changeName,
                viewModel::changeLegalName,
                viewModel::changePhone,
                viewModel::changeRegistration,
                viewModel::changeAddress,
                {
                    // Taps on the logo open the preview only when a Ready logo exists; in any
                    // other state they do nothing.
                    if (logoState is LogoState.Ready) {
                        expandImage = true
                    }
                },
            )

            // The progress overlay is drawn over the form inside the same Box. The form stays
            // composed underneath while loading is true.
            if (loading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }

        // Dialogs
        // Logo remove confirmation
        if (openConfirmRemoveLogoDialog) {
            // Confirming calls removeLogo and closes the dialog. Dismissing only closes it.
            ConfirmDialog(
                stringResource(Res.string.image_delete_confirmation),
                onDismissRequest = { openConfirmRemoveLogoDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.removeLogo()
                        openConfirmRemoveLogoDialog = false
                    }) {
                        Icon(Icons.Rounded.Check, contentDescription = null)
                    }
                }
            )
        }

        // Expanded logo preview
        if (expandImage && (logoState as? LogoState.Ready)?.url != null) {
            // The Ready cast is repeated inside the dialog because logoState is a delegated
            // property and cannot be smart-cast. The preview opens only when the url is non-null.
            Dialog(onDismissRequest = { expandImage = false }) {
                AsyncImage(
                    model = (logoState as? LogoState.Ready)?.url,
                    contentDescription = null,
                )
            }
        }

        // Both messages are resolved here during composition because stringResource cannot be
        // called from the coroutine that shows them.
        val cropLoadingErrorMgn = stringResource(Res.string.crop_image_loading_error)
        val cropSavingErrorMgn = stringResource(Res.string.crop_image_saving_error)
        // Image logo cropping
        if (selectedImageForLogo != null) {
            // An empty dismiss handler keeps outside taps and back presses from closing the
            // progress dialog while decoding and cropping are under way.
            Dialog(onDismissRequest = {}) {
                // The effect runs once each time the dialog enters composition, that is, once per
                // selected file.
                LaunchedEffect(Unit) {
                    val file = selectedImageForLogo ?: return@LaunchedEffect
                    // The work is launched in the screen's scope instead of the effect's. It
                    // therefore keeps running as long as Content stays composed, even if this
                    // dialog leaves composition first.
                    scope.launch {
                        // Any exception while reading or decoding becomes null, which reports a
                        // loading error and clears the selection without opening the cropper.
                        val bitmap = runCatching { file.readBytes().decodeToImageBitmap() }.getOrNull()
                        if (bitmap == null) {
                            snackbarSender.show(cropLoadingErrorMgn)
                            selectedImageForLogo = null
                            return@launch
                        }
                        // crop suspends until the cropper dialog calls done. Success passes the
                        // cropped bitmap to changeLogo, the two errors show their messages, and
                        // any other result, such as a cancelled crop, ends silently.
                        when (val result = imageCropper.crop(bmp = bitmap)) {
                            is CropResult.Success -> viewModel.changeLogo(result.bitmap)
                            CropError.LoadingError -> snackbarSender.show(cropLoadingErrorMgn)
                            CropError.SavingError -> snackbarSender.show(cropSavingErrorMgn)
                            else -> Unit
                        }
                        // Clearing the selection after every outcome closes the progress dialog
                        // and lets the next pick start a fresh effect.
                        selectedImageForLogo = null
                    }
                }
                Box(contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        // Confirm deletion dialog
        if (confirmExamDeleteDialog) {
            // Confirming calls deleteEstablishment and then closes the dialog. Leaving the screen
            // afterwards is left to the view model's events, such as navigateBack.
            ConfirmDialog(
                stringResource(Res.string.establishment_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        // ✅ Appel de la fonction delete du ViewModel
                        viewModel.deleteEstablishment()

                        confirmExamDeleteDialog = false
                    }) {
                        Icon(Icons.Rounded.Check, contentDescription = null)
                    }
                }
            )
        }

        // done(accept = true) completes the pending crop call with the cropped image. done(accept
        // = false) completes it without one, which the crop call above ignores.
        if (cropState != null) {
            ImageCropperDialog(
                state = cropState,
                topBar = {
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(onClick = { cropState.done(accept = false) }) {
                                Icon(Icons.Rounded.Close, contentDescription = null)
                            }
                        },
                        actions = {
                            IconButton(onClick = { cropState.done(accept = true) }) {
                                Icon(Icons.Rounded.Check, contentDescription = null)
                            }
                        }
                    )
                },
            )
        }

        // Confirmation fermeture formulaire avec changements non enregistrés
        if (confirmDiscardChangesDialog) {
            // Confirming closes the dialog and pops without calling save, so unsaved edits are
            // dropped. Dismissing keeps the user on the form.
            DiscardChangesDialog(
                onDismissRequest = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }

    }
}
