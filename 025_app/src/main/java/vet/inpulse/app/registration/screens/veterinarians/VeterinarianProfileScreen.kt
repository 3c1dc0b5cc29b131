/*
 * Shows a veterinarian's profile for editing or creation, with the screen model holding the field
 * values, validation, persistence and signature-image state, and this screen collecting those
 * flows. Field edits, save, delete, linking and signature changes go straight to the view model,
 * while local flags decide which dialog is open: discard, delete, remove-signature, image preview,
 * crop, link confirmation and the enlarged signature. A single effect applies an optional
 * prefilled name and then listens for notifications, deletion and save events. A new signature
 * flows from the file picker into a preview dialog, then either straight to the view model or
 * through the cropper, which writes a PNG first. When a receiver is given, a save posts a
 * VeterinarianPicked event on the app event bus and pops back to the caller.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import com.attafitamim.krop.core.crop.crop
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.CropError
import org.jetbrains.compose.resources.decodeToImageBitmap
import io.github.vinceglb.filekit.readBytes
import zalnenex.app.generated.resources.veterinarian_saved
import zalnenex.app.generated.resources.failed_to_unlink_veterinarian_from_user
import zalnenex.app.generated.resources.failed_to_save_veterinarian
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_delete_veterinarian
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileNotification
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.utils.showError
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.edit_vet
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.image_preview
import zalnenex.app.generated.resources.link
import zalnenex.app.generated.resources.link_veterinarian_to_my_user
import zalnenex.app.generated.resources.link_veterinarian_to_my_user_message
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_vet
import zalnenex.app.generated.resources.remove
import zalnenex.app.generated.resources.select_image
import zalnenex.app.generated.resources.unlink
import zalnenex.app.generated.resources.unlink_veterinarian_from_my_user
import zalnenex.app.generated.resources.unlink_veterinarian_from_my_user_message
import zalnenex.app.generated.resources.veterinarian_delete_confirmation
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
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.registration.views.veterinarian.VeterinarianProfileView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.compressToPng
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog

/**
 * Screen for editing existing or creating a new veterinarian
 */
class VeterinarianProfileScreen(
    val vetId: Uuid,
    private val vetName: String?,
    private val receiver: VeterinarianReceiver?,
) : Screen {
    /**
     * The key embeds vetId, so screens for different veterinarians get distinct keys and do not
     * share the screen model that rememberScreenModel stores under that key.
     */
    override val key: String = "VeterinarianProfileScreen+$vetId"

    @OptIn(ExperimentalMaterial3Api::class, org.jetbrains.compose.resources.ExperimentalResourceApi::class)
    @Composable
    override fun Content() {
        // Created once per screen key and kept across recompositions; the view model loads or
        // creates the record for vetId.
        val viewModel = rememberScreenModel { VeterinarianProfileViewModel(vetId) }
        // The event bus is used only to hand a saved veterinarian back to the receiver's owner.
        val appEvents = koinInject<RegistrationAppEventBus>()

        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val scope = rememberCoroutineScope()

        val name by viewModel.name.collectAsState()
        val crmv by viewModel.crmv.collectAsState()
        val email by viewModel.email.collectAsState()
        val phone by viewModel.phone.collectAsState()
        val signatureState by viewModel.signatureState.collectAsState()
        val isLoading by viewModel.loading.collectAsState()
        val validationState by viewModel.validationState.collectAsState()
        val databaseException by viewModel.syncError.collectAsState()
        val isVetPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val canEditVeterinarian by viewModel.canEdit.collectAsState()
        val linked by viewModel.isVeterinarianLinkedToMyUser.collectAsState()
        // How many veterinarians are already linked to the user; the link toggle uses it to decide
        // whether a confirmation is needed.
        val numberOfVeterinariansLinkedToMyUser by viewModel.veterinariansLinkedToUser.collectAsState()

        var showConfirmLinkDialog by remember { mutableStateOf(false) }
        // Holds the requested link direction while the confirmation dialog is open, so the
        // dialog's title, message, button label and final call all agree on it.
        var shouldLinkVeterinariaToMyUser by remember { mutableStateOf(false) }
        // Delete appears only for a record that is both editable and already stored, so an unsaved
        // new veterinarian never offers it, even when canEdit is true.
        val showDeleteButton by remember(canEditVeterinarian, isVetPersisted) {
            derivedStateOf { canEditVeterinarian && isVetPersisted }
        }
        // Switches the top-bar title from the new-veterinarian text to the edit text as soon as
        // the record becomes persisted, for example right after its first save.
        val labelTitle by remember(isVetPersisted) {
            derivedStateOf {
                if (isVetPersisted) {
                    Res.string.edit_vet
                } else {
                    Res.string.new_vet
                }
            }
        }

        // While a crop is in progress the cropper exposes a non-null cropState, and that is what
        // makes ImageCropperDialog appear near the end of Content.
        val imageCropper = rememberImageCropper()
        val imageCropState = imageCropper.cropState

        // Controls the veterinarian delete confirmation dialog, not anything related to exams.
        var showDeleteExamDialog by remember { mutableStateOf(false) }

        // A non-null value opens the image preview dialog; it is cleared again on cancel, on
        // confirm and after a successful crop.
        var chosenImage by remember { mutableStateOf<PlatformFile?>(null) }
        var expandedImage: Boolean by remember { mutableStateOf(false) }
        // Unlike the other dialog flags this one is saveable, so an open discard prompt survives
        // configuration changes.
        var showDiscardDialog by rememberSaveable { mutableStateOf(false) }
        var removeLogoDialog by remember { mutableStateOf(false) }

        // Single-image picker. Whatever file it returns goes into chosenImage, and if no file is
        // returned the value stays null and no preview opens.
        val imageLauncher =
            rememberFilePickerLauncher(
                type = FileKitType.Image,
                mode = FileKitMode.Single,
            ) { chosenFile ->

                chosenImage = chosenFile
            }

        var initialNameApplied by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(viewModel) {
            // A prefilled name replaces whatever name the view model holds, and since it runs
            // through changeName it counts as an edit like any typed input. The saved flag applies
            // it only once, so re-entering composition with the same model keeps later edits.
            if (!initialNameApplied) {
                if (vetName != null) {
                    viewModel.changeName(vetName)
                }
                initialNameApplied = true
            }
            // The collectors are children of the effect, so they are cancelled with it when the
            // screen leaves composition or the view model key changes.
            launch {
                // Each notification is resolved to text and shown as a snackbar at the level the
                // notification carries.
                viewModel.notifications.collect { notification ->
                    snackbarSender.showError(message = notification.getMessage(), level = notification.level)
                }
            }
            // Once a deletion completes the screen pops itself; the delete dialog only starts the
            // request.
            launch { viewModel.onDeleted.collect { navigator.pop() } }
            // A caller that asked for a result gets the saved veterinarian and this screen closes.
            launch {
                viewModel.onSaved.collect { savedId ->
                    receiver?.let {
                        appEvents.sendEvent(RegistrationAppEvent.VeterinarianPicked(it.id, savedId, it.type))
                        navigator.pop()
                    }
                }
            }
        }

        // Back is routed through here from both the system handler and the top-bar arrow. Unsaved
        // changes open the discard prompt, otherwise the screen pops at once.
        fun onBackPressed() {
            if (hasChanges) {
                showDiscardDialog = true
            } else {
                navigator.pop()
            }
        }

        // The handler is enabled only while there are changes; without changes the system back
        // action falls through to normal navigation.
        BackHandler(hasChanges, ::onBackPressed)

        // Top-bar title, navigation icon and actions are pushed into the shared top-bar state on
        // every composition, so they follow the current flags.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(labelTitle),
            navigationIcon = {
                IconButton(onClick = ::onBackPressed) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                AnimatedVisibility(showDeleteButton) {
                    IconButton(onClick = { showDeleteExamDialog = true }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
                AnimatedVisibility(canEditVeterinarian) {
                    // Save is offered only to users allowed to edit, and it is enabled only when
                    // something changed and validation passes.
                    IconButton(
                        onClick = viewModel::save,
                        enabled = hasChanges && validationState.isValid,
                    ) {
                        Icon(Icons.Default.Done, contentDescription = null)
                    }
                }
            },
        )

        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The view only renders and reports events. Each error message is built from a
            // validation flag paired with its string resource, and the upload percentage is passed
            // only while the signature is in the Uploading state, otherwise null.
            VeterinarianProfileView(
                modifier = Modifier.fillMaxSize(),
                nameErrorMessage =
                    errorMessage(
                        validationState.nameEmpty,
                        Res.string.name_cannot_be_empty,
                    ),
                emailErrorMessage =
                    errorMessage(
                        validationState.emailInvalid,
                        Res.string.email_text_field_error_message,
                    ),
                syncErrorMessage = databaseException,
                name = name,
                email = email,
                phoneNumber = phone,
                crmv = crmv,
                signatureState = signatureState,
                signatureUploadingPercentage = (signatureState as? LogoState.Uploading)?.percent,
                canEdit = canEditVeterinarian,
                isVeterinarianLinkedToMyUser = linked,
                onNameChanged = viewModel::changeName,
                onCrmvChanged = viewModel::changeCrmv,
                onEmailChanged = viewModel::changeEmail,
                onPhoneChanged = viewModel::changePhone,
                onSignatureImageUrlChanged = { imageLauncher.launch() },
                onDeleteSignatureRequest = { removeLogoDialog = true },
                onSignatureImageClick = {
                    val currentState = signatureState
                    if (currentState is LogoState.Ready) {
                        // Only a Ready signature can be enlarged; taps in any other state are
                        // ignored.
                        expandedImage = true
                    }
                },
                linkVeterinarianToMyProfile = { link ->
                    shouldLinkVeterinariaToMyUser = link
                    if (link && numberOfVeterinariansLinkedToMyUser != 0) {
                        showConfirmLinkDialog = true
                    } else if (!link && numberOfVeterinariansLinkedToMyUser == 1) {
                        showConfirmLinkDialog = true
                    } else {
                        viewModel.linkVeterinarianToMyUser(link)
                    }
                },
            )

            // Declared after the view inside the same Box, so the spinner is drawn over the form
            // while loading.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }

        // Removing the signature needs confirmation; confirming calls removeLogo and closes the
        // dialog.
        if (removeLogoDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.image_delete_confirmation),
                onDismissRequest = { removeLogoDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.removeLogo()
                            removeLogoDialog = false
                        },
                    ) {
                        Text(stringResource(Res.string.remove))
                    }
                },
            )
        }

        // Resolved here in composable scope because the crop coroutine below cannot call
        // stringResource.
        val cropImageLoadingErrorMessage = stringResource(Res.string.crop_image_loading_error)
        val cropImageSavingErrorMessage = stringResource(Res.string.crop_image_saving_error)
        if (chosenImage != null) {
            // The empty dismiss handler keeps outside taps and back presses from closing the
            // preview; only cancel, confirm or a successful crop clear chosenImage.
            Dialog(onDismissRequest = {}) {
                ConfirmImagePreviewView(
                    modifier =
                        Modifier
                            .clip(MaterialTheme.shapes.medium)
                            .padding(16.dp, 8.dp),
                    title = stringResource(Res.string.image_preview),
                    nativeImagePath = chosenImage?.absolutePath(),
                    onCancel = {
                        chosenImage = null
                    },
                    onConfirm = {
                        chosenImage?.let { chosenImg ->
                            viewModel.confirmChangeSignatureImage(chosenImg)
                            // Clearing the file after handing it to the view model closes the
                            // preview dialog.
                            chosenImage = null
                        }
                    },
                    onEdit = {
                        chosenImage?.let { chosenImg ->
                            scope.launch {
                                // Reads the picked file, decodes it to a bitmap and suspends in
                                // crop until the user finishes in the cropper dialog driven by
                                // cropState.
                                when (val result = imageCropper.crop(bmp = chosenImg.readBytes().decodeToImageBitmap())) {
                                    // On either crop error a snackbar appears and chosenImage is
                                    // left set, so the preview stays open for another try; a
                                    // cancelled crop also leaves it open.
                                    CropError.LoadingError -> snackbarSender.showError(cropImageLoadingErrorMessage)
                                    CropError.SavingError -> snackbarSender.showError(cropImageSavingErrorMessage)
                                    is CropResult.Cancelled -> Unit
                                    is CropResult.Success -> {
                                        // The cropped bitmap is written as a PNG and uploaded in
                                        // place of the picked file.
                                        val croppedPath = viewModel.writeEncodedImage(result.bitmap.compressToPng(), "png")
                                        // The path returned by writeEncodedImage is wrapped as a
                                        // PlatformFile so it takes the same upload route as an
                                        // uncropped pick.
                                        viewModel.confirmChangeSignatureImage(PlatformFile(croppedPath.toString()))
                                        chosenImage = null
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }

        // The enlarged view needs both the flag and a Ready signature with a URL; dismissing the
        // dialog resets the flag.
        if (expandedImage && (signatureState as? LogoState.Ready)?.url != null) {
            Dialog(onDismissRequest = { expandedImage = false }) {
                // Loads the signature URL with the app's shared image loader, crossfades it in,
                // fits it into a square and shows a spinner while loading.
                SubcomposeAsyncImage(
                    modifier =
                        Modifier
                            .clip(MaterialTheme.shapes.medium)
                            .aspectRatio(1.0f)
                            .wrapContentSize(),
                    model =
                        ImageRequest
                            .Builder(LocalPlatformContext.current)
                            .data((signatureState as? LogoState.Ready)?.url)
                            .crossfade(true)
                            .build(),
                    contentDescription = null,
                    loading = { CircularProgressIndicator() },
                    contentScale = ContentScale.Fit,
                    imageLoader = LocalImageLoader.currentOrThrow,
                )
            }
        }

        // The flag is cleared before delete is requested; leaving the screen happens later through
        // the onDeleted collector.
        if (showDeleteExamDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.veterinarian_delete_confirmation),
                onDismissRequest = { showDeleteExamDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showDeleteExamDialog = false
                            viewModel.delete()
                        },
                        colors =
                            ButtonDefaults.buttonColors().copy(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            ),
                    ) {
                        Text(stringResource(Res.string.delete))
                    }
                },
            )
        }

        // Shown only while a crop is active. Close ends the crop without accepting it, Refresh
        // resets the crop area, and Done accepts it and is disabled once the state reports it as
        // accepted.
        imageCropState?.let { cropState ->
            ImageCropperDialog(
                state = cropState,
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(Res.string.crop_image)) },
                        navigationIcon = {
                            IconButton(onClick = { cropState.done(accept = false) }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        },
                        actions = {
                            IconButton(onClick = { cropState.reset() }) {
                                Icon(Icons.Default.Refresh, contentDescription = null)
                            }
                            IconButton(
                                onClick = { cropState.done(accept = true) },
                                enabled = !cropState.accepted,
                            ) {
                                Icon(Icons.Default.Done, contentDescription = null)
                            }
                        },
                    )
                },
            )
        }

        // Confirming discard pops without saving, dropping the pending edits held by the view
        // model.
        if (showDiscardDialog) {
            DiscardChangesDialog(
                onDismiss = { showDiscardDialog = false },
                onConfirm = {
                    showDiscardDialog = false
                    navigator.pop()
                },
            )
        }

        // Title, message and button label all come from the stored direction; confirming applies
        // that direction to the view model.
        if (showConfirmLinkDialog) {
            ConfirmDialog(
                title =
                    if (shouldLinkVeterinariaToMyUser) {
                        stringResource(Res.string.link_veterinarian_to_my_user)
                    } else {
                        stringResource(Res.string.unlink_veterinarian_from_my_user)
                    },
                onDismissRequest = { showConfirmLinkDialog = false },
                supportContent = {
                    Text(
                        text =
                            if (shouldLinkVeterinariaToMyUser) {
                                stringResource(Res.string.link_veterinarian_to_my_user_message)
                            } else {
                                stringResource(Res.string.unlink_veterinarian_from_my_user_message)
                            },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                confirmButton = {
                    Button(
                        onClick = {
                            showConfirmLinkDialog = false
                            viewModel.linkVeterinarianToMyUser(shouldLinkVeterinariaToMyUser)
                        },
                    ) {
                        Text(
                            if (shouldLinkVeterinariaToMyUser) {
                                stringResource(Res.string.link)
                            } else {
                                stringResource(Res.string.unlink)
                            },
                        )
                    }
                },
            )
        }
    }
}
