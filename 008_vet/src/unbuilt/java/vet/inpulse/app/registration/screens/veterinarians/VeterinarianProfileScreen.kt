/*
 * Shows one veterinarian's profile for creating or editing. Its fields come from the screen
 * model's state flows, and VeterinarianProfileView's callbacks are routed back into the view
 * model. Remembered flags open dialogs for removing the signature, deleting the veterinarian,
 * discarding unsaved edits, confirming a link or unlink to the current user, and enlarging the
 * signature. A picked signature file goes into selectedImageForSignature. It is decoded to a
 * bitmap and cropped through the ImageCropper, whose cropState shows ImageCropperDialog, and the
 * cropped bytes go to editSignatureByteArray. Snackbar, navigation and optional receiver events
 * are collected by coroutines started once per view model.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.CachePolicy
import coil3.request.ImageRequest

import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.ImageCropper
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.edit_vet
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.link
import zalnenex.app.generated.resources.link_veterinarian_to_my_user
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_vet
import zalnenex.app.generated.resources.select_image
import zalnenex.app.generated.resources.unlink_veterinarian_from_my_user
import zalnenex.app.generated.resources.unlinked_naive_veterinarian_explanation
import zalnenex.app.generated.resources.vet_signature
import zalnenex.app.generated.resources.veterinarian_delete_confirmation

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.readBytes

import kotlin.uuid.Uuid

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel
import vet.inpulse.app.registration.views.veterinarian.VeterinarianProfileView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog

/**
 * vetName, when non-null, prefills the view model's name; receiver, when non-null, turns on
 * receiver event handling.
 */
class VeterinarianProfileScreen(
    val vetId: Uuid,
    private val vetName: String?,
    private val receiver: VeterinarianReceiver? = null
) : Screen {
    /**
     * The key embeds vetId, so profiles of different veterinarians are distinct screens with
     * separate screen models, while two screens for the same id share a key.
     */
    override val key: ScreenKey = "VeterinarianProfileScreen+$vetId"

    /**
     * The opt-in is needed for BackHandler, which comes from Voyager's internal navigator package.
     */
    @OptIn(InternalVoyagerApi::class)
    @Composable
    override fun Content() {
        // The screen model is created once per screen key and kept across recompositions, so vetId
        // is fixed for its lifetime.
        val viewModel = rememberScreenModel { VeterinarianProfileViewModel(vetId) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val scope = rememberCoroutineScope()

        val name by viewModel.name.collectAsState()
        val crmv by viewModel.crmv.collectAsState()
        val email by viewModel.email.collectAsState()
        val phone by viewModel.phone.collectAsState()
        val signatureUrl by viewModel.signatureState.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val canEdit by viewModel.canEdit.collectAsState()
        val isVeterinarianLinkedToMyUser by viewModel.isVeterinarianLinkedToMyUser.collectAsState()
        val veterinariansLinkedToUser by viewModel.veterinariansLinkedToUser.collectAsState()
        // showConfirmLinkAction opens the link confirmation, and shouldLinkVeterinarianToMyUser
        // keeps the requested direction so the dialog text and confirm button act on the same
        // choice.
        val showConfirmLinkAction = remember { mutableStateOf(false) }
        val shouldLinkVeterinarianToMyUser = remember { mutableStateOf(false) }

        // For example, an unsaved new veterinarian has isPersisted false, so the delete button
        // stays hidden even when canEdit is true.
        val showDeleteButton by remember(canEdit, isPersisted) {
            derivedStateOf {
                canEdit && isPersisted
            }
        }
        val title by remember(isPersisted) {
            derivedStateOf {
                when {
                    isPersisted -> Res.string.edit_vet
                    else -> Res.string.new_vet
                }
            }
        }
        // cropState is non-null only while a crop is in progress, which is what shows
        // ImageCropperDialog further down.
        val imageCropper: ImageCropper = rememberImageCropper()
        val cropState: CropState? = imageCropper.cropState
        // These flags reset on configuration change, except confirmDiscardChangesDialog, which
        // uses rememberSaveable so an open discard prompt survives recreation.
        val confirmExamDeleteDialog = remember { mutableStateOf(false) }
        val selectedImageForSignature = remember { mutableStateOf<PlatformFile?>(null) }
        val expandImage = remember { mutableStateOf(false) }
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }
        val openConfirmRemoveSignatureDialog = remember { mutableStateOf(false) }

        // The picked file is stored as the pending signature image; a null result leaves the crop
        // flow closed, because it only opens for a non-null file.
        val launcher = rememberFilePickerLauncher(
            type = FileKitType.Image,
            mode = FileKitMode.Single,
            title = stringResource(Res.string.select_image)
        ) { file ->
            selectedImageForSignature.value = file
        }

        // Keyed on viewModel, so this runs once per screen model rather than on every
        // recomposition. Each collector runs in its own child coroutine so they proceed
        // concurrently, and all are cancelled when Content leaves composition.
        LaunchedEffect(viewModel) {
            // The name given to the screen is pushed into the view model when the effect starts.
            if (vetName != null) {
                viewModel.changeName(vetName)
            }
            launch {
                handleSnackbarEvents(viewModel, snackbarSender)
            }
            launch {
                handleNavigationEvents(viewModel, navigator)
            }
            // Receiver events are collected only when a receiver was supplied, and the handler
            // gets this screen and the navigator as well.
            receiver?.let {
                launch {
                    handleReceiverEvents(viewModel, eventBus, this@VeterinarianProfileScreen, navigator)
                }
            }
        }

        // With unsaved changes the user is asked before leaving; otherwise the screen is popped at
        // once.
        fun onBackPressed() {
            if (hasChanges) {
                confirmDiscardChangesDialog.value = true
            } else {
                navigator.pop()
            }
        }

        // The handler is enabled only while hasChanges is true, so without changes back navigation
        // is not intercepted here.
        BackHandler(hasChanges, ::onBackPressed)

        // The top bar is reconfigured on each recomposition, so the title, navigation icon and
        // actions follow the current persisted, edit and validation state.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                TopBarNavigationIcon(hasChanges, confirmDiscardChangesDialog, navigator)
            },
            actions = {
                TopBarActions(showDeleteButton, confirmExamDeleteDialog, canEdit, viewModel, hasChanges, validation)
            }
        )

        Box(
            modifier =  Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Validation flags become error texts through errorMessage, and the upload percent is
            // passed only while the signature is LogoState.Uploading, otherwise null.
            VeterinarianProfileView(
                modifier =  Modifier.fillMaxSize(),
                vetNameErrorMsg = errorMessage(value = validation.nameEmpty, text = Res.string.name_cannot_be_empty),
                emailErrorMsg = errorMessage(value = validation.emailInvalid, text = Res.string.email_text_field_error_message),
                syncError = syncError,
                vetName = name,
                vetEmail = email,
                vetPhone = phone,
                vetCrmv = crmv,
                editable = canEdit,
                isVeterinarianLinkedToMyUser = isVeterinarianLinkedToMyUser,
                vetSignature = signatureUrl,
                vetSignaturePercent = signatureUrl.let { if (it is LogoState.Uploading) it.percent else null },
                onNameChanged = viewModel::changeName,
                onCrmvChanged = viewModel::changeCrmv,
                onEmailChanged = viewModel::changeEmail,
                onPhoneChanged = viewModel::changePhone,
                onSelectImageForSignature = { launcher.launch() },
                onRemoveSignatureTap = { openConfirmRemoveSignatureDialog.value = true },
                onSignatureTap = {
                    if (signatureUrl is LogoState.Ready) {
                        // Only a Ready signature can be enlarged; taps with no signature or during
                        // an upload do nothing.
                        expandImage.value = true
                    }
                },
                onLinkUnlinkChanged = {
                    shouldLinkVeterinarianToMyUser.value = it
                    if (it && veterinariansLinkedToUser != 0) {
                        // Linking while the user already has any linked veterinarian needs
                        // confirmation, and so does unlinking when exactly one is linked. For
                        // example, count 0 with linking, or count 2 with unlinking, goes straight
                        // to the view model.
                        showConfirmLinkAction.value = true
                    } else if (!it && veterinariansLinkedToUser == 1) {
                        showConfirmLinkAction.value = true
                    } else {
                        viewModel.linkVeterinarianToMyUser(it)
                    }
                }
            )
            // The spinner sits in the same Box after the view, so it is drawn centred on top of
            // the form while loading.
            if (loading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }

        // The dialog closes right after asking the view model to remove the signature.
        if (openConfirmRemoveSignatureDialog.value) {
            ConfirmDialog(
                message = stringResource(Res.string.image_delete_confirmation),
                toConfirm = {
                    FlatButton(
                        text = stringResource(Res.string.delete),
                        onClick = {
                            viewModel.onRemoveSignatureTap()
                            openConfirmRemoveSignatureDialog.value = false
                        }
                    )
                },
                onDismiss = {
                    openConfirmRemoveSignatureDialog.value = false
                }
            )
        }

        // Strings are resolved during composition because stringResource is composable and cannot
        // be called inside the coroutine below.
        val cropLoadingErrorMgn = stringResource(Res.string.crop_image_loading_error)
        val cropSavingErrorMgn = stringResource(Res.string.crop_image_saving_error)
        // The Dialog's dismiss request does nothing, so it cannot be closed by the user. It stays
        // until selectedImageForSignature is reset to null after the image is handled.
        if (selectedImageForSignature.value != null) {
            Dialog(
                onDismissRequest = {}
            ) {
                // Loads the picked image, hands it to the cropper and stores the cropped result as the signature
                LaunchedEffect(selectedImageForSignature.value) {
                    val file = selectedImageForSignature.value ?: return@LaunchedEffect
                    // The work runs in the screen's remembered scope, so it keeps running when
                    // this Dialog leaves composition after the value is cleared.
                    scope.launch {
                        // Both a read failure and a decode failure become null through
                        // runCatching, and both end in the loading-error snackbar.
                        val bitmap = runCatching {
                            file.readBytes().decodeToImageBitmap()
                        }.getOrNull()
                        if (bitmap == null) {
                            snackbarSender.send(cropLoadingErrorMgn)
                            selectedImageForSignature.value = null
                            return@launch
                        }
                        // crop suspends while cropState is set and the cropper dialog is shown,
                        // then returns a result. Only Success sends bytes to the view model, and
                        // Cancelled changes nothing.
                        when (val result = imageCropper.crop(bmp = bitmap)) {
                            is CropResult.Success -> viewModel.editSignatureByteArray(result.bitmap.encodeToByteArray())
                            CropError.LoadingError -> snackbarSender.send(cropLoadingErrorMgn)
                            CropError.SavingError -> snackbarSender.send(cropSavingErrorMgn)
                            CropResult.Cancelled -> Unit
                        }
                        // The file is cleared after every crop outcome, which removes this Dialog
                        // and ends the flow.
                        selectedImageForSignature.value = null
                    }
                }
            }
        }
        if (expandImage.value) {
            // Only a Ready signature with a non-null url is shown. Otherwise expandImage stays
            // true but nothing is drawn.
            val vetSignature = signatureUrl as? LogoState.Ready
            if (vetSignature?.url != null) {
                Dialog(
                    onDismissRequest = {
                        expandImage.value = false
                    }
                ) {
                    Box {
                        // The image is shown at 400 dp and scaled to fit that box, with the memory
                        // cache enabled for the request.
                        AsyncImage(
                            modifier = Modifier.size(400.dp),
                            model = ImageRequest.Builder(LocalPlatformContext.current)
                                .data(vetSignature.url)
                                .memoryCachePolicy(CachePolicy.ENABLED)
                                .build(),
                            contentDescription = stringResource(Res.string.vet_signature),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        }
        // The flag is cleared before deleteVeterinarian is called, so the confirmation closes
        // whatever the deletion does next.
        if (confirmExamDeleteDialog.value) {
            ConfirmDialog(
                message = stringResource(Res.string.veterinarian_delete_confirmation),
                toConfirm = {
                    FlatButton(
                        text = stringResource(Res.string.delete),
                        onClick = {
                            confirmExamDeleteDialog.value = false
                            viewModel.deleteVeterinarian()
                        }
                    )
                },
                onDismiss = {
                    confirmExamDeleteDialog.value = false
                }
            )
        }

        // The cropper dialog uses CropDialogContent as its top bar and is driven by the same
        // cropState that crop waits on.
        if (cropState != null) {
            ImageCropperDialog(
                state = cropState,
                topBar = {
                    CropDialogContent(state = cropState)
                }
            )
        }

        // Undo only closes the prompt; discarding closes it and pops the screen without saving.
        if (confirmDiscardChangesDialog.value) {
            DiscardChangesDialog(
                onUndoTapped = {
                    confirmDiscardChangesDialog.value = false
                },
                onDiscardEditsTapped = {
                    confirmDiscardChangesDialog.value = false
                    navigator.pop()
                }
            )
        }

        // The message follows the requested direction, and confirming passes that same direction
        // to linkVeterinarianToMyUser.
        if (showConfirmLinkAction.value) {
            ConfirmDialog(
                message = if (shouldLinkVeterinarianToMyUser.value) {
                    stringResource(Res.string.link_veterinarian_to_my_user)
                } else {
                    stringResource(Res.string.unlink_veterinarian_from_my_user)
                },
                onDismiss = {
                    showConfirmLinkAction.value = false
                },
                toConfirm = {
                    FlatButton(
                        text = stringResource(Res.string.link),
                        onClick = {
                            viewModel.linkVeterinarianToMyUser(shouldLinkVeterinarianToMyUser.value)
                            showConfirmLinkAction.value = false
                        }
                    )
                },
                supportingText = {
                    if (shouldLinkVeterinarianToMyUser.value) {
                        // The explanation appears only when linking is requested, not when
                        // unlinking.
                        Text(
                            text = stringResource(Res.string.unlinked_naive_veterinarian_explanation),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.secondary,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            )
        }
    }
}
