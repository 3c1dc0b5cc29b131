/*
 * Shows a preview of the image picked for the organization logo and lets the user dismiss it, use
 * it as is, or crop it first. The picked file lives in selectedImageForLogo. Each action that
 * completes the change hands a file to viewModel.confirmChangeLogo and then clears the selection.
 * Failures only post a snackbar message and leave the selection in place.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.ImageCropper
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.image_preview
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

@Composable
private fun OrgDashboardControlScreenContent14(
    viewModel: OrgDashboardControlViewModel,
    scope: CoroutineScope,
    imageCropper: ImageCropper,
    cropLoadingErrorMgn: String,
    snackbarSender: AppSnackbarSender,
    cropSavingErrorMgn: String,
    selectedImageForLogo : MutableState<PlatformFile?>,
) {
    ConfirmImagePreviewView(
        title = stringResource(Res.string.image_preview),
        imagePath = selectedImageForLogo.value?.absolutePath(),
        onDismiss = remember {{ selectedImageForLogo.value = null }},
        onConfirm = remember(viewModel) {{
            // With no selected file, confirming does nothing; otherwise the file is submitted
            // before the selection is cleared.
            selectedImageForLogo.value?.let {
                viewModel.confirmChangeLogo(it)
                selectedImageForLogo.value = null
            }
        }},
        onCrop = remember(scope, imageCropper, cropLoadingErrorMgn, snackbarSender, cropSavingErrorMgn, viewModel) {{
            // Cropping runs in a coroutine on the given scope because imageCropper.crop suspends.
            selectedImageForLogo.value?.let { platformFile ->
                scope.launch {
                    when (val cropResult = imageCropper.crop(platformFile)) {
                        // A cancelled crop changes nothing, so the original selection stays in the
                        // preview; an error while loading the image posts the loading message.
                        CropResult.Cancelled -> Unit
                        is CropResult.Error -> snackbarSender.showMessage(cropLoadingErrorMgn)
                        is CropResult.Success -> {
                            // toPlatformFile("logo") turns the cropped result into a platform
                            // file; when it returns null the saving message is shown and the
                            // selection is kept, so the user can try again.
                            val croppedFile = cropResult.result.toPlatformFile("logo")
                            if(croppedFile != null) {
                                viewModel.confirmChangeLogo(croppedFile)
                                selectedImageForLogo.value = null
                            }
                            else snackbarSender.showMessage(cropSavingErrorMgn)
                        }
                    }
                }
            }
        }},
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
