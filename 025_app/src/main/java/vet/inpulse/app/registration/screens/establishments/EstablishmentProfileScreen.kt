/*
 * Shows the editable profile of one establishment, for creating or editing it, and wires the form,
 * top bar and dialogs to an EstablishmentProfileViewModel. Each field, flag and logo state is
 * collected from the model's flows, and every edit goes back through the model's change methods,
 * so the form holds no field values of its own. A single LaunchedEffect pre-fills the name and
 * listens for notifications, deletion and saving, which turn into snackbars, navigation or an
 * event to the caller. A new logo goes from the file picker to a preview dialog, and from there is
 * either confirmed as picked or sent through the image cropper first. Local flags decide which
 * confirmation, preview or cropper dialog is on screen.
 */
package vet.inpulse.app.registration.screens.establishments

import org.jetbrains.compose.resources.decodeToImageBitmap
import io.github.vinceglb.filekit.readBytes
import zalnenex.app.generated.resources.failed_to_save_establishment
import zalnenex.app.generated.resources.failed_to_load_establishment
import zalnenex.app.generated.resources.failed_to_delete_establishment
import zalnenex.app.generated.resources.establishment_saved
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileNotification
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.utils.showError
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.annotation.ExperimentalVoyagerApi
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.ImageCropper
import com.attafitamim.krop.core.crop.crop
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.edit_establishment
import zalnenex.app.generated.resources.establishment_delete_confirmation
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.image_preview
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_establishment
import zalnenex.app.generated.resources.select_image
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.registration.views.establishment.EstablishmentProfileView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import zalnenex.app.generated.resources.save

/**
 * Profile screen for the establishment with this id. A non-null establishmentName is written into
 * the name field once per model, and a non-null receiverId means the caller waits for the saved
 * establishment as a result.
 */
class EstablishmentProfileScreen(val establishmentId: Uuid, private val establishmentName: String?, private val receiverId: Uuid?) : Screen {

    /**
     * Built from the establishment id, so profiles of different establishments get different keys
     * while two screens for the same id share one key.
     */
    override val key: ScreenKey = "EstablishmentProfileScreen+$establishmentId"

    @OptIn(ExperimentalVoyagerApi::class, InternalVoyagerApi::class, ExperimentalMaterial3Api::class, org.jetbrains.compose.resources.ExperimentalResourceApi::class)
    @Composable
    override fun Content() {
        // Created through rememberScreenModel, so the same model, its loaded data and its unsaved
        // edits are reused for as long as Voyager keeps this screen, rather than rebuilt on each
        // recomposition.
        val viewModel = rememberScreenModel { EstablishmentProfileViewModel(establishmentId) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val scope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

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

        // Keyed on isPersisted, so the title switches once the establishment has been stored. For
        // example, false before the first save gives new_establishment, and true afterwards gives
        // edit_establishment.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_establishment
                else Res.string.new_establishment
            }
        }

        val imageCropper: ImageCropper = rememberImageCropper()
        val cropState: CropState? = imageCropper.cropState

        // Controls the establishment delete confirmation, not a logo or image dialog.
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        // The state object is kept apart from the delegate below so the object itself can be
        // handed to uploadLogo. The delegate gives convenient reads and writes here.
        val selectedImageForLogoState = remember { mutableStateOf<PlatformFile?>(null) }
        var selectedImageForLogo: PlatformFile? by selectedImageForLogoState
        var expandImage by remember { mutableStateOf(false) }
        // Unlike the other dialog flags, this one uses rememberSaveable, so an open discard prompt
        // is restored along with the screen state.
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var openConfirmRemoveLogoDialog by remember { mutableStateOf(false) }

        val selectImage = stringResource(Res.string.select_image)
        // A single image is picked. The result, which may be null, replaces the current selection,
        // and a non-null value opens the preview dialog.
        val filePickerLauncher = rememberFilePickerLauncher(
            type = FileKitType.Image,
            mode = FileKitMode.Single,
            onResult = { selectedImageForLogo = it }
        )

        // Keyed on the view model, so this runs once per model rather than on every recomposition.
        // The saved flag keeps the name pre-fill from overwriting later edits when the screen
        // re-enters composition with the same model.
        var initialNameApplied by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(viewModel) {
            if (!initialNameApplied) {
                establishmentName?.let { viewModel.changeName(it) }
                initialNameApplied = true
            }
            // Each collector runs in its own child coroutine because collect does not return while
            // its flow is active. A single inline collect would stop the two collectors after it
            // from ever starting.
            launch {
                viewModel.notifications.collect { notification ->
                    snackbarSender.showError(message = notification.getMessage(), level = notification.level)
                }
            }
            // Once the model reports a deletion, the screen leaves without asking about unsaved
            // changes.
            launch { viewModel.onDeleted.collect { navigator.pop() } }
            // A caller that asked for a result gets the saved establishment and this screen
            // closes; otherwise the profile stays open after saving.
            launch {
                viewModel.onSaved.collect { savedId ->
                    receiverId?.let {
                        // The event carries the receiver id and the id reported by onSaved, so
                        // whoever sent receiverId can recognise the result that belongs to it.
                        eventBus.sendEvent(RegistrationAppEvent.EstablishmentPicked(it, savedId))
                        navigator.pop()
                    }
                }
            }
        }

        // Shared by the system back handler and the top bar arrow. Leaving only asks for
        // confirmation when the model reports unsaved changes.
        fun onBackPressed() {
            if (hasChanges) {
                confirmDiscardChangesDialog = true
            } else {
                navigator.pop()
            }
        }

        // Only enabled while there are changes. Without changes, system back falls through to the
        // navigator's own handling, which gives the same result as popping.
        BackHandler(hasChanges, ::onBackPressed)

        LocalTopBarState.currentOrThrow.properties(title = stringResource(title),
            navigationIcon = {
                IconButton(onClick = ::onBackPressed) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                AnimatedContent(isPersisted) {
                    // Delete is offered only for a stored establishment, because a new one has
                    // nothing to remove yet.
                    if (it) {
                        IconButton(onClick = { confirmExamDeleteDialog = true }) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }

                IconButton(onClick = viewModel::save, enabled = hasChanges && validation.isValid) {
                    Icon(Icons.Default.Done, contentDescription = stringResource(Res.string.save))
                }
            })

        Box(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp, 8.dp), contentAlignment = Alignment.TopStart) {

            // Stateless view: it shows the values passed in and reports user actions through the
            // callbacks. The name message is derived from validation.nameEmpty.
            EstablishmentProfileView(
                modifier = Modifier.fillMaxSize(),
                nameValidationMessage = errorMessage(validation.nameEmpty, Res.string.name_cannot_be_empty),
                syncErrorMessage = syncError,
                establishmentName = name,
                legalName = legalName,
                phoneNumber = phone,
                identification = refId,
                address = address,
                logoState = logoState,
                logoUploadingPercentage = (logoState as? LogoState.Uploading)?.percent,
                onNameChanged = viewModel::changeName,
                onLegalNameChanged = viewModel::changeLegalName,
                onPhoneChanged = viewModel::changePhone,
                onIdentificationChanged = viewModel::changeRegistration,
                onAddressChanged = viewModel::changeAddress,
                onChangeLogoRequest = { filePickerLauncher.launch() },
                onDeleteLogoRequest = { openConfirmRemoveLogoDialog = true },
                onImageClick = {
                    if (logoState is LogoState.Ready) {
                        // Only a Ready logo can be enlarged, because the full-size dialog below
                        // needs its url.
                        expandImage = true
                    }
                }
            )

            // Declared after the form inside the same Box, so the spinner is drawn on top of the
            // fields while loading.
            if (loading) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }

        // Removing the logo needs confirmation. Dismissing the dialog only clears the flag and
        // leaves the logo untouched.
        if (openConfirmRemoveLogoDialog) {
            ConfirmDialog(title = stringResource(Res.string.image_delete_confirmation), onDismissRequest = {
                openConfirmRemoveLogoDialog = false
            }, confirmButton = {
                Button(onClick = {
                    viewModel.removeLogo()
                    openConfirmRemoveLogoDialog = false
                }) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            })
        }

        // Both conditions are needed. The flag alone is not enough, because the image is loaded
        // from the Ready state's url, which is checked again here.
        if (expandImage && (logoState as? LogoState.Ready)?.url != null) {
            Dialog(onDismissRequest = { expandImage = false }) {
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current)
                        .data((logoState as? LogoState.Ready)?.url)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = Modifier
                        .clip(shape = MaterialTheme.shapes.medium)
                        .aspectRatio(1f)
                        .wrapContentSize(),
                    loading = { CircularProgressIndicator() },
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Resolved during composition, because stringResource is composable and cannot be called
        // from the coroutine started by the crop action below.
        val cropLoadingErrorMgn = stringResource(Res.string.crop_image_loading_error)
        val cropSavingErrorMgn = stringResource(Res.string.crop_image_saving_error)
        // A non-null selection is what keeps the preview open. Cancelling, confirming or a
        // successful crop and upload have to clear it.
        if (selectedImageForLogo != null) {
            // Not dismissable from outside; the preview view offers its own cancel action
            Dialog(onDismissRequest = {}) {
                ConfirmImagePreviewView(
                    modifier = Modifier
                        .clip(shape = MaterialTheme.shapes.medium)
                        .padding(16.dp, 8.dp),
                    title = stringResource(Res.string.image_preview),
                    nativeImagePath = selectedImageForLogo?.absolutePath(),
                    onCancel = { selectedImageForLogo = null },
                    onConfirm = {
                        selectedImageForLogo?.let {
                            // The picked file is used as it is, with no crop. Clearing the
                            // selection afterwards closes the preview.
                            viewModel.confirmChangeLogo(it)
                            selectedImageForLogo = null
                        }
                    },
                    onEdit = {
                        selectedImageForLogo?.let { file ->
                            scope.launch {
                                // The file is read and decoded into a bitmap, and then crop
                                // suspends until the user finishes. While it waits, the cropper
                                // exposes cropState, which opens the cropper dialog further down,
                                // and that dialog's done calls let crop return.
                                when (val result = imageCropper.crop(bmp = file.readBytes().decodeToImageBitmap())) {
                                    is CropResult.Success -> {
                                        // Gets the crop result, the model and the selection's
                                        // state object itself, not its current value.
                                        uploadLogo(result, viewModel, selectedImageForLogoState)
                                    }
                                    CropError.LoadingError -> snackbarSender.showError(cropLoadingErrorMgn)
                                    CropError.SavingError -> snackbarSender.showError(cropSavingErrorMgn)
                                    // On cancel the selection is kept, so the preview stays open
                                    // and the user can confirm the original or try cropping again.
                                    CropResult.Cancelled -> Unit
                                }
                            }
                        }
                    }
                )
            }
        }

        // Deleting needs confirmation. The flag is cleared before delete is requested, and the
        // screen then leaves through the onDeleted collector.
        if (confirmExamDeleteDialog) {
            ConfirmDialog(title = stringResource(Res.string.establishment_delete_confirmation), onDismissRequest = {
                confirmExamDeleteDialog = false
            }, confirmButton = {
                Button(
                    onClick = {
                        confirmExamDeleteDialog = false
                        viewModel.delete()
                    },
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            })
        }

        // Non-null only while a crop call is pending, so this dialog exists exactly during the
        // crop started from the preview.
        if (cropState != null) {
            ImageCropperDialog(state = cropState, topBar = {
                TopAppBar(
                    title = { Text(stringResource(Res.string.image_preview)) },
                    navigationIcon = {
                        IconButton(onClick = { cropState.done(accept = false) }) {
                            // Rejects the crop, so the pending crop call returns without a Success
                            // result.
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(onClick = { cropState.reset() }) {
                            // Resets the crop to its starting state without closing the dialog.
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                        IconButton(onClick = { cropState.done(accept = true) }, enabled = !cropState.accepted) {
                            Icon(Icons.Default.Done, contentDescription = null)
                        }
                    }
                )
            })
        }

        // Confirming drops the unsaved edits by leaving the screen. Dismissing keeps the user on
        // the form with the edits intact.
        if (confirmDiscardChangesDialog) {
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }
    }
}

/**
 * Suspends because getString loads the resource asynchronously, which is why it is called from
 * within the notification collector. The when is an expression, so each notification case needs
 * its own branch, and a new case will not compile until one is added.
 */
private suspend fun EstablishmentProfileNotification.getMessage(): String = when (this) {
    EstablishmentProfileNotification.EstablishmentSaved -> getString(Res.string.establishment_saved)
    EstablishmentProfileNotification.FailedToDelete -> getString(Res.string.failed_to_delete_establishment)
    EstablishmentProfileNotification.FailedToLoad -> getString(Res.string.failed_to_load_establishment)
    EstablishmentProfileNotification.FailedToSave -> getString(Res.string.failed_to_save_establishment)
}
