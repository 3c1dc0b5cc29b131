/*
 * Builds the organization management screen by wiring OrgDashboardControlViewModel's loading,
 * organization-info and logo flows into OrgDashboardControlView. Local state flags drive three
 * overlays: logo-removal confirmation, an expanded logo preview and a crop dialog. The picked file
 * is handed to the crop dialog, whose content clears it through a callback. One-shot success and
 * error events from the view model are turned into snackbar messages. Taps on veterinarians or
 * telemedicine go to detail screens through a helper that avoids stacking duplicates.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.attafitamim.krop.core.crop.rememberImageCropper
import com.attafitamim.krop.ui.ImageCropperDialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crop_image_loading_error
import zalnenex.app.generated.resources.crop_image_saving_error
import zalnenex.app.generated.resources.image_delete_confirmation
import zalnenex.app.generated.resources.org_management_title
import zalnenex.app.generated.resources.select_image
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.localWindowController
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen
import vet.inpulse.app.root.screens.orgDashboard.veterinarian.OrgVeterinarianDetailScreen
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.root.views.orgDashboard.OrgDashboardControlView
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.localFabState
import vet.inpulse.app.shared.utils.localSnackbarSender
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationInfoDTO

/**
 * Screen for one organization; the name passed in is shown until the fetched organization info
 * supplies its own.
 */
class OrgDashboardControlScreen(
    private val organizationId: Uuid,
    private val organizationName: String,
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel runs the factory once for this screen, so the view model and its
        // loaded data survive recomposition.
        val viewModel = rememberScreenModel { OrgDashboardControlViewModel(organizationId) }
        val navigator = LocalNavigator.currentOrThrow
        val localWindowController = localWindowController.currentOrThrow
        val snackbarSender = localSnackbarSender.current
        val coroutineScope = rememberCoroutineScope()

        // Each collected flow recomposes Content when the view model emits a new value.
        val isLoading by viewModel.isLoading.collectAsState()
        val orgInfo by viewModel.orgInfo.collectAsState()
        val logoState by viewModel.logoState.collectAsState()

        // A non-null file here is what opens the crop dialog further down; the picker callback
        // sets it and the crop content resets it.
        var selectedImageForLogo by remember { mutableStateOf<PlatformFile?>(null) }
        var openConfirmRemoveLogoDialog by remember { mutableStateOf(false) }
        var expandImage by remember { mutableStateOf(false) }

        // Until orgInfo arrives these fall back to empty text and a not-overdue status, so the
        // view can render while loading.
        val legalName = orgInfo?.legalName ?: ""
        val document = (orgInfo?.document ?: "").formatDocument()
        val isOverdue = orgInfo?.asaasOverdue ?: false

        val uploadCropperState = rememberImageCropper()
        // A non-null cropState is what makes ImageCropperDialog appear at the end of Content.
        val current = uploadCropperState.cropState
        val selectImageTitleLocalized = stringResource(Res.string.select_image)
        val pickImageLauncher = rememberFilePickerLauncher(
            type = FileKitType.Image,
            mode = FileKitMode.Single,
            title = selectImageTitleLocalized
        ) { file ->
            selectedImageForLogo = file
        }

        // Keyed on the view model, so the collector starts once and is cancelled only when Content
        // leaves composition or the view model instance changes.
        LaunchedEffect(viewModel) {
            viewModel.uiEvent.collect { event ->
                when (event) {
                    is OrgDashboardControlUiEvent.Success -> {
                        // Both success kinds currently just show the event's message, and a null
                        // message shows nothing.
                        when (event.successType) {
                            OrgDashboardControlUiEvent.SuccessType.LOGO_UPLOAD -> {
                                event.message?.let { snackbarSender.send(it) }
                            }
                            OrgDashboardControlUiEvent.SuccessType.LOGO_DELETE -> {
                                event.message?.let { snackbarSender.send(it) }
                            }
                        }
                    }
                    is OrgDashboardControlUiEvent.Error -> {
                        // Errors with no snackbar text, where toSnackbarMessage returns null, are
                        // dropped silently.
                        event.error.toSnackbarMessage()?.let { snackbarSender.send(it) }
                    }
                }
            }
        }

        // Runs on every recomposition, so the top bar title and actions follow this screen's
        // current state.
        localTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.org_management_title),
            actions = {
                OrgDashboardControlScreenTopActions(
                    localWindowController = localWindowController,
                )
            }
        )

        localFabState.currentOrThrow.setFab { }

        // With more than one screen on the stack, the top entry is popped before the push, so a
        // second detail tap replaces the first. For example, with [dashboard, veterinarians] on
        // the stack, tapping telemedicine leaves [dashboard, telemedicine]. Tapping the same
        // destination again returns early because the keys match.
        fun navigateTo(navigator: Navigator, screen: Screen) {
            if (navigator.lastItemOrNull?.key == screen.key) return
            if (navigator.size > 1) navigator.pop()
            navigator.push(screen)
        }

        // uploadPercent is non-null only while the logo is in the Uploading state.
        OrgDashboardControlView(
            modifier = Modifier.fillMaxSize(),
            isLoading = isLoading,
            organizationName = orgInfo?.name ?: organizationName,
            legalName = legalName,
            document = document,
            isOverdue = isOverdue,
            logoState = logoState,
            uploadPercent = (logoState as? LogoState.Uploading)?.percent,
            onSelectLogo = {
                pickImageLauncher.launch()
            },
            onRemoveLogo = {
                openConfirmRemoveLogoDialog = true
            },
            onImageClick = { expandImage = true },
            onVeterinariansClick = {
                navigateTo(navigator, OrgVeterinarianDetailScreen(organizationId))
            },
            onTelemedicineClick = {
                navigateTo(navigator, OrgTelemedicineDetailScreen(organizationId))
            },
        )

        // onConfirm renders the confirm content and gives it a setter, so that content decides
        // when to close the dialog.
        if (openConfirmRemoveLogoDialog) {
            val imageDeleteConfirmationTitleLocalized = stringResource(Res.string.image_delete_confirmation)
            ConfirmDialog(
                title = imageDeleteConfirmationTitleLocalized,
                onDismiss = {
                    openConfirmRemoveLogoDialog = false
                },
                onConfirm = {
                    OrgDashboardControlScreenConfirmContent(
                        viewModel = viewModel,
                        openConfirmRemoveLogoDialog = { openConfirmRemoveLogoDialog = it }
                    )
                }
            )
        }

        // The flag stays set until dismissed, but nothing is drawn unless the logo is Ready with a
        // non-null url.
        if (expandImage) {
            val currentState = logoState
            if (currentState is LogoState.Ready && currentState.url != null) {
                Dialog(
                    onDismissRequest = { expandImage = false },
                ) {
                    OrgDashboardControlScreenExpandedImage(
                        logoState = logoState,
                    )
                }
            }
        }

        // Resolved here during composition so the crop content receives plain strings for its
        // snackbar messages.
        val cropImageLoadingErrorLocalized = stringResource(Res.string.crop_image_loading_error)
        val cropImageSavingErrorMessageLocalized = stringResource(Res.string.crop_image_saving_error)

        if (selectedImageForLogo != null) {
            // An empty dismiss handler means tapping outside or pressing back does not close this
            // dialog. It closes only when the crop content sets the selected image back to null.
            Dialog(onDismissRequest = { }) {
                OrgDashboardControlScreenCropContent(
                    viewModel = viewModel,
                    coroutineScope = coroutineScope,
                    uploadCropperState = uploadCropperState,
                    cropImageLoadingErrorLocalized = cropImageLoadingErrorLocalized,
                    snackbarSender = snackbarSender,
                    cropImageSavingErrorMessageLocalized = cropImageSavingErrorMessageLocalized,
                    selectedImage = { selectedImageForLogo = it }
                )
            }
        }

        // Reading cropState into a local val lets the null check smart-cast it for
        // ImageCropperDialog.
        if (current != null) {
            ImageCropperDialog(
                current,
                topBar = {
                    OrgDashboardControlScreenCropState(
                        cropState = current,
                    )
                }
            )
        }
    }
}
