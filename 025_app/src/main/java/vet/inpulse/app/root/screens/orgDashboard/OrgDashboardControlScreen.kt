/*
 * Builds the organization management dashboard: it reads loading, organization info, logo and
 * admin state from a screen-scoped view model, renders the dashboard view and wires its callbacks
 * to child-screen navigation and logo actions. Changing the logo is a chain of states. The file
 * picker sets selectedImageForLogo, which opens a preview dialog. Confirming there hands the file
 * to the view model, while editing decodes it and suspends on the cropper, whose non-null
 * cropState shows the crop dialog until done is called. Removing the logo first passes through a
 * confirmation dialog, and view model notifications are collected and shown as error snackbars.
 */
package vet.inpulse.app.root.screens.orgDashboard

import vet.inpulse.app.shared.utils.showError
import zalnenex.app.generated.resources.remove
import zalnenex.app.generated.resources.crop_image
import androidx.compose.material3.Text
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Close
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.LocalNavigator
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.crop
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.image_preview
import zalnenex.app.generated.resources.org_management_title
import zalnenex.app.generated.resources.select_image
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.readBytes
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.root.screens.orgDashboard.reports.OrganizationReportDetailScreen
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen
import vet.inpulse.app.root.screens.orgDashboard.veterinarian.OrgVeterinarianListScreen
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.shared.utils.formatDocument
import vet.inpulse.app.root.views.orgDashboard.OrgDashboardControlView
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.views.ConfirmDialog
import zalnenex.app.generated.resources.error_deleting_image
import zalnenex.app.generated.resources.error_loading_org_info
import zalnenex.app.generated.resources.error_saving_image
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.OrgDashboardControlNotification

/**
 * The organization id is used to build the view model and every child screen, while the name is
 * shown exactly as passed and never refetched.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalResourceApi::class, ExperimentalMaterial3Api::class)
class OrgDashboardControlScreen(
    private val organizationId: Uuid,
    private val organizationName: String,
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model per screen instance, so the organizationId
        // captured here is the one used for its whole lifetime.
        val viewModel = rememberScreenModel { OrgDashboardControlViewModel(organizationId) }
        val windowController = LocalWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val snackbarSender = LocalSnackbarSender.current

        // Each collected flow recomposes Content on every emission, so the dialogs below
        // re-evaluate whenever loading, org info, logo or admin state changes.
        val isLoading by viewModel.isLoading.collectAsState()
        val orgInfo by viewModel.orgInfo.collectAsState()
        val logoState by viewModel.logoState.collectAsState()
        val isAdmin by viewModel.isAdmin.collectAsState()
        // The label is resolved during composition because stringResource is composable and cannot
        // be called inside the button's onClick lambda.
        val removeLabel = stringResource(Res.string.remove)

        // These are keyed on orgInfo and fall back while it is null: legalName becomes "",
        // isOverdue becomes false and formatDocument receives null.
        val legalName by remember(orgInfo) { derivedStateOf { orgInfo?.legalName ?: "" } }
        val document by remember(orgInfo) { derivedStateOf { formatDocument(orgInfo?.document) } }
        val isOverdue by remember(orgInfo) { derivedStateOf { orgInfo?.asaasOverdue ?: false } }
        val imageCropper = rememberImageCropper()
        val cropState = imageCropper.cropState
        // The state holder is kept alongside the delegated variable because the raw MutableState
        // object, not its value, is passed to applyCropResult on success.
        val selectedImageForLogoState = remember { mutableStateOf<PlatformFile?>(null) }
        var selectedImageForLogo by selectedImageForLogoState
        var expandImage by remember { mutableStateOf(false) }
        var openConfirmRemoveLogoDialog by remember { mutableStateOf(false) }
        val selectImage = stringResource(Res.string.select_image)

        // Only a single image can be picked; whatever the callback receives is stored, and a null
        // result keeps the preview dialog closed.
        val filePickerLauncher = rememberFilePickerLauncher(
            type = FileKitType.Image,
            mode = FileKitMode.Single,
        ) { file -> selectedImageForLogo = file }

        // Keyed on the view model, so notifications are collected once for as long as this screen
        // stays composed, and each is turned into text by the suspend getMessage.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                snackbarSender.showError(notification.getMessage())
            }
        }

        // The top bar is reconfigured on every recomposition, and its close button closes the
        // whole window rather than popping a screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.org_management_title),
            navigationIcon = {
                IconButton(onClick = windowController::close) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        )

        // Passing empty content keeps this screen from showing a floating action button.
        LocalFabState.currentOrThrow.setFab { }

        // Swaps the currently shown child screen instead of stacking, unless the target is already on top.
        fun Navigator.navigateTo(screen: Screen) {
            // Example: with stack [Root, Vets], choosing Subscriptions pops Vets and pushes it,
            // giving [Root, Subscriptions]. Choosing Subscriptions again returns here because the
            // top key matches.
            if (lastItemOrNull?.key == screen.key) return
            // Popping only when more than one item exists keeps the bottom screen, so the stack
            // never grows beyond two.
            if (size > 1) pop()
            push(screen)
        }

        // uploadLogoPercent is non-null only while the logo state is Uploading; every other state
        // passes null.
        OrgDashboardControlView(
            modifier = Modifier.fillMaxSize(),
            isLoading = isLoading,
            isAdmin = isAdmin,
            orgName = organizationName,
            legalName = legalName,
            document = document,
            isOverdue = isOverdue,
            logoState = logoState,
            uploadLogoPercent = (logoState as? LogoState.Uploading)?.percent,
            onPickLogo = { filePickerLauncher.launch() },
            onRemoveLogo = { openConfirmRemoveLogoDialog = true },
            onViewOrgLogo = { expandImage = true },
            onNavigateToVeterinarians = { navigator.navigateTo(OrgVeterinarianListScreen(organizationId)) },
            onNavigateToSubscriptions = { navigator.navigateTo(OrgTelemedicineDetailScreen(organizationId)) },
            onNavigateToInvoices = { navigator.navigateTo(OrganizationReportDetailScreen(organizationId)) },
        )

        // Dismissing closes the dialog without removing anything; confirming calls removeLogo and
        // then closes it in the same click.
        if (openConfirmRemoveLogoDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.image_delete_confirmation),
                onDismissRequest = { openConfirmRemoveLogoDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.removeLogo()
                            openConfirmRemoveLogoDialog = false
                        },
                        content = { Text(removeLabel) },
                    )
                }
            )
        }

        // The expanded preview is only shown in the Ready state. An explicit cast is needed
        // because logoState is a delegated property, which Kotlin cannot smart-cast.
        when (logoState) {
            is LogoState.Ready -> {
                if (expandImage) {
                    val imageUrl = (logoState as LogoState.Ready).url
                    // A Ready state with a null url shows nothing even when expandImage is true.
                    if (imageUrl != null) {
                        Dialog(onDismissRequest = { expandImage = false }) {
                            Surface(
                                modifier = Modifier.size(450.dp),
                                shape = MaterialTheme.shapes.medium,
                            ) {
                                // The image is fetched through the shared loader with a spinner
                                // while loading and fills the 450dp square's width.
                                SubcomposeAsyncImage(
                                    model = ImageRequest.Builder(LocalPlatformContext.current)
                                        .data(imageUrl)
                                        .crossfade(true)
                                        .build(),
                                    contentDescription = null,
                                    imageLoader = LocalImageLoader.currentOrThrow,
                                    modifier = Modifier.fillMaxSize(),
                                    loading = { CircularProgressIndicator() },
                                    contentScale = ContentScale.FillWidth,
                                )
                            }
                        }
                    }
                }
            }

            else -> {}
        }

        // The error texts are resolved here because they are later used inside a coroutine, where
        // composable string lookup is unavailable.
        if (selectedImageForLogo != null) {
            val cropLoadingErrorMgn = stringResource(Res.string.crop_image_loading_error)
            val cropSavingErrorMgn = stringResource(Res.string.crop_image_saving_error)
            // The empty dismiss handler means tapping outside or pressing back does not close the
            // preview; only cancel, confirm or a successful edit path changes the selection.
            Dialog(onDismissRequest = {}) {
                ConfirmImagePreviewView(
                    modifier = Modifier.clip(MaterialTheme.shapes.medium).padding(
                        horizontal = 16.dp,
                        vertical = 8.dp
                    ),
                    title = stringResource(Res.string.image_preview),
                    nativeImagePath = selectedImageForLogo?.absolutePath(),
                    onCancel = {
                        selectedImageForLogo = null
                    },
                    onConfirm = {
                        selectedImageForLogo?.let { image ->
                            viewModel.confirmChangeLogo(image)
                            // Clearing the selection after handing the file over closes the
                            // preview dialog on the next recomposition.
                            selectedImageForLogo = null
                        }
                    },
                    onEdit = {
                        selectedImageForLogo?.let { selectedImage ->
                            scope.launch {
                                // The whole file is read and decoded into a bitmap, and crop
                                // suspends until cropState.done is called from the cropper dialog
                                // below.
                                val croppedImageResult = imageCropper.crop(
                                    bmp = selectedImage.readBytes().decodeToImageBitmap()
                                )
                                // Both error branches show a short snackbar with no dismiss
                                // action, and the selection is left in place so the preview stays
                                // open.
                                when (croppedImageResult) {
                                    CropError.LoadingError -> snackbarSender.showError(
                                        message = cropLoadingErrorMgn,
                                        withDismissAction = false,
                                        duration = SnackbarDuration.Short,
                                    )

                                    CropError.SavingError -> snackbarSender.showError(
                                        message = cropSavingErrorMgn,
                                        withDismissAction = false,
                                        duration = SnackbarDuration.Short
                                    )

                                    is CropResult.Cancelled -> {
                                        // Crop dialog cancelled, we do nothing.
                                    }

                                    is CropResult.Success -> {
                                        // Only this branch acts on the cropped result, passing the
                                        // state holder so the selection can be accessed outside
                                        // this composable's delegate.
                                        applyCropResult(croppedImageResult, viewModel, selectedImageForLogoState)
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }

        // cropState is non-null only while a crop call is suspended. Close finishes it with accept
        // false, Refresh resets the edit, and Done is disabled once accepted so acceptance cannot
        // be repeated.
        if (cropState != null) {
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
                                enabled = !cropState.accepted
                            ) {
                                Icon(Icons.Default.Done, contentDescription = null)
                            }
                        }

                    )
                }
            )
        }
    }
}

/**
 * The when has no else branch, so every notification kind needs its own string here for the code
 * to compile. getString suspends, which is why this is only called from the collecting coroutine.
 */
private suspend fun OrgDashboardControlNotification.getMessage(): String {
    return when (this) {
        OrgDashboardControlNotification.FailedToDeleteLogo -> getString(Res.string.error_deleting_image)
        OrgDashboardControlNotification.FailedToSaveLogo -> getString(Res.string.error_saving_image)
        OrgDashboardControlNotification.FailedToLoadOrgInfos -> getString(Res.string.error_loading_org_info)
    }
}
