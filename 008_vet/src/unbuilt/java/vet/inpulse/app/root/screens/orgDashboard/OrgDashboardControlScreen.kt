/*
 * Shows the dashboard control screen for one organization. It gets a screen model for the
 * organization id, collects the model's loading, organization info, logo and admin flows as
 * Compose state, and passes derived values and callbacks to OrgDashboardControlView. Logo work
 * runs through local flags. A picked file opens a crop dialog, a confirm dialog handles removal,
 * and a preview dialog shows a ready logo. Navigation callbacks put detail screens on the shared
 * navigator, replacing the topmost sub-screen instead of stacking.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.fillMaxSize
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
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.screens.orgDashboard.reports.OrganizationReportDetailScreen
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen
import vet.inpulse.app.root.screens.orgDashboard.veterinarian.OrgVeterinarianListScreen
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.root.views.orgDashboard.OrgDashboardControlView
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatDocument
import vet.inpulse.app.shared.views.ConfirmDialog

/**
 * organizationId feeds the view model and every detail screen. organizationName is used only as
 * the tab title.
 */
class OrgDashboardControlScreen(
    private val organizationId: Uuid,
    private val organizationName: String
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the lambda
        // runs only when no model exists yet.
        val viewModel = rememberScreenModel { OrgDashboardControlViewModel(organizationId) }
        val windowController = LocalWindowController.currentOrThrow
        val appNavigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val snackbar = LocalSnackbarSender.current

        // Each collectAsState subscribes to a view model flow, so a new emission recomposes the
        // screen with the latest value.
        val isLoading by viewModel.isLoading.collectAsState()
        val orgInfo by viewModel.orgInfo.collectAsState()
        val logoState by viewModel.logoState.collectAsState()
        val isAdmin by viewModel.isAdmin.collectAsState()

        // These are keyed on orgInfo, so they are rebuilt when a new info object arrives. A null
        // orgInfo gives an empty legal name, formatDocument applied to an empty string, and not
        // overdue.
        val legalName by remember(orgInfo) { derivedStateOf { orgInfo?.legalName ?: "" } }
        val document by remember(orgInfo) { derivedStateOf { formatDocument(orgInfo?.document ?: "") } }
        val isOverdue by remember(orgInfo) { derivedStateOf { orgInfo?.asaasOverdue ?: false } }

        // --- Crop state ---
        val imageCropper = rememberImageCropper()
        // The block at the end of Content shows the cropper dialog only while this value is
        // non-null.
        val cropState = imageCropper.cropState
        // A non-null selection opens the crop dialog below. The crop content's callback sets it
        // back to null, which closes that dialog.
        var selectedImageForLogo by remember { mutableStateOf<PlatformFile?>(null) }
        var expandImage by remember { mutableStateOf(false) }
        var openConfirmRemoveLogoDialog by remember { mutableStateOf(false) }
        val selectImage = stringResource(Res.string.select_image)
        // The picker allows a single image, and its result is stored in selectedImageForLogo.
        val filePickerLauncher = rememberFilePickerLauncher(
            type = FileKitType.Image,
            mode = FileKitMode.Single,
            title = selectImage
        ) { file ->
            selectedImageForLogo = file
        }

        // Keyed on the view model, so effects are collected once per model and the collection is
        // cancelled when the screen leaves composition.
        LaunchedEffect(viewModel) {
            orgDashboardEffects(viewModel, snackbar)
        }

        // The top bar and FAB are set in the composition body, so they are assigned again on every
        // recomposition rather than once.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.org_management_title),
            content = { OrgDashboardTopBarContent(windowController) }
        )

        LocalFabState.currentOrThrow.setFab(orgDashboardFabLambda())

        // Replaces any sub-screen above the root with the target; does nothing if it is already shown.
        fun navigateTo(navigator: Navigator, screen: Screen) {
            // If the top entry's key equals the target's key, the target is treated as already
            // shown and nothing is pushed.
            if (navigator.lastItemOrNull?.key == screen.key) return
            // With more than one entry, the current top is popped before the push, so one
            // sub-screen replaces another. With only the root on the stack, the target is simply
            // pushed above it.
            if (navigator.size > 1) navigator.pop()
            navigator.push(screen)
        }

        // --- Control view ---
        OrgDashboardControlView(
            modifier = Modifier.fillMaxSize(),
            isLoading = isLoading,
            isAdmin = isAdmin,
            tabTitle = organizationName,
            legalName = legalName,
            document = document,
            isOverdue = isOverdue,
            logoState = logoState,
            uploadProgressPercent = (logoState as? LogoState.Uploading)?.percent,
            onPickLogo = { filePickerLauncher.launch() },
            onRemoveLogo = { openConfirmRemoveLogoDialog = true },
            onLogoPreviewClick = { expandImage = true },
            onVeterinarianNavigation = {
                navigateTo(appNavigator, OrgVeterinarianListScreen(organizationId))
            },
            onTelemedicineNavigation = {
                navigateTo(appNavigator, OrgTelemedicineDetailScreen(organizationId))
            },
            onReportsNavigation = {
                navigateTo(appNavigator, OrganizationReportDetailScreen(organizationId))
            }
        )

        // Both dismissing and the content's callback clear the flag, which removes the dialog.
        if (openConfirmRemoveLogoDialog) {
            ConfirmDialog(
                onDismissRequest = { openConfirmRemoveLogoDialog = false },
                title = stringResource(Res.string.image_delete_confirmation),
                content = {
                    ConfirmRemoveLogoContent(viewModel, { openConfirmRemoveLogoDialog = false })
                }
            )
        }

        // --- Logo preview dialog ---
        if (expandImage && (logoState as? LogoState.Ready)?.url != null) {
            // Only a Ready logo with a non-null url opens the preview. If expandImage is set
            // earlier, it stays true and the dialog appears once such a logo arrives.
            Dialog(
                onDismissRequest = { expandImage = false },
                content = { LogoPreviewContent(logoState) }
            )
        }

        // --- Crop dialogs ---
        val cropImageLoadingErrorMgn = stringResource(Res.string.crop_image_loading_error)
        // These messages are resolved here because stringResource is composable, and they are
        // handed to the crop content as plain strings.
        val cropImageErrorMgn = stringResource(Res.string.crop_image_saving_error)
        if (selectedImageForLogo != null) {
            // The empty onDismissRequest means outside taps and back do not close the dialog. Only
            // the content's callback clears the selection.
            Dialog(
                onDismissRequest = {},
                content = {
                    CropImageDialogContent(
                        viewModel, scope, imageCropper, cropImageLoadingErrorMgn,
                        snackbar, cropImageErrorMgn
                    ) { selectedImageForLogo = null }
                }
            )
        }
        // The cropper dialog appears whenever the cropper exposes a crop state and disappears when
        // that state returns to null.
        cropState?.let { state ->
            ImageCropperDialog(
                state = state,
                content = { ImageCropperContent(state) }
            )
        }
    }

}
