/*
 * Shows a telemedicine center's details screen and handles its logo and the navigation to its
 * sub-lists. The view model's state flows are collected and passed into
 * TelemedicineCenterDetailsView, and the view's callbacks set local flags that open the confirm,
 * preview and cropping dialogs. A logo change goes through four steps: the file picker sets
 * selectedImageForLogo, a preview dialog opens, and confirming uploads the file through the view
 * model. Choosing edit instead runs the suspending crop, and a successful crop replaces the
 * selection with a PNG written by the view model. Notifications the view model emits are turned
 * into localized text and sent to the shared snackbar.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.ImageCropper
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.select_image
import zalnenex.app.generated.resources.telemedicine_center
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsNotification
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineCenterDetailsView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.formatDocument
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.ConfirmDialog
import androidx.compose.foundation.layout.fillMaxSize as fillMaxSizeLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.crop
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.readBytes
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.getString
import zalnenex.app.generated.resources.center_has_no_privileges
import zalnenex.app.generated.resources.error_deleting_image
import zalnenex.app.generated.resources.error_saving_image
import zalnenex.app.generated.resources.image_preview
import zalnenex.app.generated.resources.remove_action
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.compressToPng

class TelemedicineCenterDetailsScreen(
    private val centerId: Uuid,
    private val centerName: String
) : Screen {

    override val key get() = super.key

    @Composable
    override fun Content() {
        // The view model is created once per screen with centerId by Voyager's rememberScreenModel
        // and kept across recompositions, so its flows and state survive redraws.
        val viewModel = rememberScreenModel {
            TelemedicineCenterDetailsViewModel(centerId)
        }

        val navigator = LocalNavigator.currentOrThrow
        // This scope is tied to Content's composition and runs both the deferred navigation pushes
        // and the crop coroutine, so leaving the screen cancels any crop still pending.
        val scope = rememberCoroutineScope()

        val snackbarSender = LocalSnackbarSender.current

        // view model state
        val centerInfo by viewModel.centerInfo.collectAsState()
        // logoState feeds three things: the view, the upload percentage below and the full-size
        // preview dialog.
        val logoState by viewModel.logoState.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val isAdmin by viewModel.isAdmin.collectAsState()
        val hasPremiumPrivileges by viewModel.hasPremiumPrivileges.collectAsState()

        // derived state/remember stuff
        val legalName by remember(centerInfo) { derivedStateOf { centerInfo?.legalName ?: "" } }
        // Like legalName, this is recomputed only when centerInfo changes. A null centerInfo or
        // null document yields an empty string, which is still passed through formatDocument.
        val document by remember(centerInfo) { derivedStateOf { formatDocument(centerInfo?.document ?: "") } }

        val imageCropper: ImageCropper = rememberImageCropper()
        // The crop state is read on every recomposition, and whenever it is non-null the
        // ImageCropperDialog at the end of Content is shown for it.
        val cropState: CropState? = imageCropper.cropState

        // A non-null value opens the preview dialog. Cancel and confirm set it back to null, and a
        // successful crop swaps in the cropped file.
        var selectedImageForLogo by remember { mutableStateOf<PlatformFile?>(null) }
        var expandImage by remember { mutableStateOf(false) }
        var openConfirmRemoveLogoDialog by remember { mutableStateOf(false) }

        // sync notifications
        LaunchedEffect(viewModel) {
            // Keyed on viewModel, so one collector runs for the screen's lifetime. Each
            // notification becomes snackbar text through getMessage and keeps its own level.
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        val pickerTitle = stringResource(Res.string.select_image)
        // One image at a time, with the localized picker title. Whatever the picker returns
        // becomes selectedImageForLogo, so picking a file opens the preview dialog.
        val filePickerLauncher = rememberFilePickerLauncher(
            type = FileKitType.Image,
            mode = FileKitMode.Single,
            dialogSettings = FileKitDialogSettings(title = pickerTitle)
        ) { file ->
            selectedImageForLogo = file
        }

        // topbar setup
        LocalTopBarState.currentOrThrow.apply {
            // The top bar title and back action are set again on each composition of Content.
            properties(
                title = stringResource(Res.string.telemedicine_center),
                actions = { topBarActions(navigator) }
            )
        }

        // Only the Uploading state carries a percent, so every other logo state passes null to the
        // view.
        val uploadPercent = (logoState as? LogoState.Uploading)?.percent

        TelemedicineCenterDetailsView(
            modifier = Modifier.fillMaxSize(),
            centerName = centerName,
            isAdmin = isAdmin,
            hasPremiumPrivileges = hasPremiumPrivileges,
            legalName = legalName,
            document = document,
            logoState = logoState,
            logoUploadingPercentage = uploadPercent,
            isLoading = isLoading,
            onChangeLogoRequest = { filePickerLauncher.launch() },
            onDeleteLogoRequest = { openConfirmRemoveLogoDialog = true },
            onImageClick = { expandImage = true },
            onOpenCardiologistListRequest = {
                handleCardiologistListClick(viewModel, navigator, scope, hasPremiumPrivileges)
            },
            onOpenClinicsRequest = {
                handleClinicsListClick(viewModel, navigator, scope, hasPremiumPrivileges)
            },
            onOpenReportsRequest = {
                handleTelemedicineReportsListClick(viewModel, navigator, scope, hasPremiumPrivileges)
            }
        )

        if (openConfirmRemoveLogoDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.image_delete_confirmation),
                onDismissRequest = { openConfirmRemoveLogoDialog = false },
                confirmButton = { removeLogoConfirmContent(viewModel) { openConfirmRemoveLogoDialog = it } }
            )
        }

        // The casts are needed because logoState is a delegated property and Kotlin will not
        // smart-cast it. The dialog appears only when the state is Ready and its url is non-null.
        if (expandImage && logoState is LogoState.Ready) {
            (logoState as LogoState.Ready).url?.let { _ ->
                Dialog(
                    onDismissRequest = { expandImage = false }
                ) {
                    logoPreviewContent(logoState as LogoState.Ready)
                }
            }
        }

        val errorLoadingErrorMgn = stringResource(Res.string.crop_image_loading_error)
        val errorSavingErrorMgn = stringResource(Res.string.crop_image_saving_error)
        selectedImageForLogo?.let { selectedImage ->
            Dialog(onDismissRequest = { }) {
                imageCropperContent(
                    viewModel = viewModel,
                    scope = scope,
                    imageCropper = imageCropper,
                    errorLoadingErrorMgn = errorLoadingErrorMgn,
                    snackbarSender = snackbarSender,
                    errorSavingErrorMgn = errorSavingErrorMgn,
                    selectedImage = selectedImage,
                    selectedImageForLogo = { selectedImageForLogo = it }
                )
            }
        }

        cropState?.let { state ->
            ImageCropperDialog(state, topBar = { cropDialogContent(state) })
        }
    }

    /**
     * The privilege check runs first. Without premium, NoPrivileges is emitted and reaches the
     * user as a snackbar through the notifications collector. Otherwise a cardiologist list
     * already on top is popped and a fresh one for centerId is pushed via scope.onNextFrame. For
     * example, tapping twice while the list is on top still leaves a single instance of it.
     */
    private fun handleCardiologistListClick(
        viewModel: TelemedicineCenterDetailsViewModel,
        navigator: Navigator,
        scope: CoroutineScope,
        hasPremiumPrivileges: Boolean
    ) {
        if (!hasPremiumPrivileges) {
            viewModel.emitNotification(TelemedicineCenterDetailsNotification.NoPrivileges)
            return
        }

        if (navigator.lastItemOrNull is TelemedicineCardiologistListScreen) {
            navigator.pop()
        }

        scope.onNextFrame {
            val targetScreen = TelemedicineCardiologistListScreen(centerId)
            navigator.push(targetScreen)
        }
    }

    /**
     * Same pattern as the cardiologist handler: a privilege gate, a pop if the clinics list is
     * already on top, then a deferred push for centerId.
     */
    private fun handleClinicsListClick(
        viewModel: TelemedicineCenterDetailsViewModel,
        navigator: Navigator,
        scope: CoroutineScope,
        hasPremiumPrivileges: Boolean
    ) {
        if (!hasPremiumPrivileges) {
            viewModel.emitNotification(TelemedicineCenterDetailsNotification.NoPrivileges)
            return
        }

        if (navigator.lastItemOrNull is TelemedicineClinicsListScreen) {
            navigator.pop()
        }

        scope.onNextFrame {
            val targetScreen = TelemedicineClinicsListScreen(centerId)
            navigator.push(targetScreen)
        }
    }

    /**
     * Same pattern for the reports list: a privilege gate, a pop if it is already on top, then a
     * deferred push for centerId.
     */
    private fun handleTelemedicineReportsListClick(
        viewModel: TelemedicineCenterDetailsViewModel,
        navigator: Navigator,
        scope: CoroutineScope,
        hasPremiumPrivileges: Boolean
    ) {
        if (!hasPremiumPrivileges) {
            viewModel.emitNotification(TelemedicineCenterDetailsNotification.NoPrivileges)
            return
        }

        if (navigator.lastItemOrNull is TelemedicineReportsListScreen) {
            navigator.pop()
        }

        scope.onNextFrame {
            val targetScreen = TelemedicineReportsListScreen(centerId)
            navigator.push(targetScreen)
        }
    }

}

/**
 * Maps each notification to its localized text; an Error carries its own text.
 */
internal suspend fun TelemedicineCenterDetailsNotification.getMessage(): String = when (this) {
    // The function is suspend because getString loads resources asynchronously.
    TelemedicineCenterDetailsNotification.FailedToDeleteLogo -> getString(Res.string.error_deleting_image)
    // A failed save and a failed upload are shown with the same localized message.
    TelemedicineCenterDetailsNotification.FailedToSaveLogo,
    TelemedicineCenterDetailsNotification.FailedToUploadLogo -> getString(Res.string.error_saving_image)
    TelemedicineCenterDetailsNotification.NoPrivileges -> getString(Res.string.center_has_no_privileges)
    is TelemedicineCenterDetailsNotification.Error -> message
}

@Composable
private fun topBarActions(navigator: Navigator) {
    // The back action simply pops the current screen off the navigator.
    IconButton(onClick = { navigator.pop() }) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

/**
 * Confirm button of the remove-logo dialog: removal is requested first, then the dialog closes.
 */
@Composable
private fun removeLogoConfirmContent(
    viewModel: TelemedicineCenterDetailsViewModel,
    openConfirmRemoveLogoDialog: (Boolean) -> Unit
) {
    // The removal request is sent before the dialog flag is cleared, and the view model reports
    // any failure as FailedToDeleteLogo through the notifications flow.
    Button(
        onClick = {
            viewModel.removeLogo()
            openConfirmRemoveLogoDialog(false)
        }
    ) {
        Text(stringResource(Res.string.remove_action))
    }
}

/**
 * Square 450 dp preview of the center's logo.
 */
@Composable
private fun logoPreviewContent(logoState: LogoState.Ready) {
    // FillWidth scales the image to the 450 dp width, and a spinner shows while it loads.
    Surface(
        modifier = Modifier.size(450.dp),
        shape = MaterialTheme.shapes.medium,
    ) {
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(LocalPlatformContext.current)
                .data(logoState.url)
                .crossfade(true)
                .build(),
            imageLoader = LocalImageLoader.currentOrThrow,
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.fillMaxSizeLayout(),
            loading = { CircularProgressIndicator() }
        )
    }
}

/**
 * Preview of the picked logo file: cancel drops it, confirm uploads it, and crop replaces the
 * selection with the cropped image so it is previewed again before upload.
 */
@Composable
private fun imageCropperContent(
    viewModel: TelemedicineCenterDetailsViewModel,
    scope: CoroutineScope,
    imageCropper: ImageCropper,
    errorLoadingErrorMgn: String,
    snackbarSender: AppSnackbarSender,
    errorSavingErrorMgn: String,
    selectedImage: PlatformFile,
    selectedImageForLogo: (PlatformFile?) -> Unit
) {
    // This preview dialog stays open until selectedImageForLogo is set back to null.
    ConfirmImagePreviewView(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        title = stringResource(Res.string.image_preview),
        nativeImagePath = selectedImage.absolutePath(),
        onCancel = { selectedImageForLogo(null) },
        onConfirm = {
            viewModel.confirmChangeLogo(selectedImage)
            selectedImageForLogo(null)
        },
        onEdit = {
            scope.launch {
                // The picked file is read and decoded to a bitmap, and crop suspends until the
                // user finishes in the ImageCropperDialog driven by cropState.
                when (val result = imageCropper.crop(bmp = selectedImage.readBytes().decodeToImageBitmap())) {
                    CropError.LoadingError -> snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(errorLoadingErrorMgn)))
                    CropError.SavingError -> snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(errorSavingErrorMgn)))
                    // A cancelled crop keeps the picked file as it is.
                    CropResult.Cancelled -> {}
                    is CropResult.Success -> {
                        // The cropped PNG replaces the selection, so the preview shows it before
                        // upload.
                        val croppedPath = viewModel.writeEncodedImage(result.bitmap.compressToPng(), "png")
                        // The new PlatformFile changes selectedImageForLogo, so the preview
                        // recomposes with the cropped image's path and the next confirm uploads
                        // that image.
                        selectedImageForLogo(PlatformFile(croppedPath.toString()))
                    }
                }
            }
        }
    )
}

/**
 * Builds the cropper dialog's top bar by passing the crop state to logoCropperTopBar and invoking
 * what it returns with the same state.
 */
@Composable
private fun cropDialogContent(cropState: CropState) = logoCropperTopBar(cropState)(cropState)
